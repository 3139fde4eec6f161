/*
 * Stand-in for the Kakao SDK (not served; a sign-in service): a plain local session, no Kakao servers.
 */
package com.kakao;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class KakaoStoryService {
    public enum StoryType { LINK }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    /** The stories posted through this stand-in, as "link|content". */
    static final List<String> stories = new ArrayList<String>();

    public static void requestGetLinkInfo(final KakaoStoryHttpResponseHandler<KakaoStoryLinkInfo> responseHandler, final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!Session.getCurrentSession().isOpened()) {
                    responseHandler.onHttpSessionClosedFailure(new APIErrorResult("session is closed"));
                } else {
                    responseHandler.onHttpSuccess(new KakaoStoryLinkInfo(url));
                }
            }
        });
    }

    public static void requestPost(StoryType type, final KakaoStoryHttpResponseHandler<MyStoryInfo> responseHandler, final Bundle param) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!Session.getCurrentSession().isOpened()) {
                    responseHandler.onHttpSessionClosedFailure(new APIErrorResult("session is closed"));
                    return;
                }
                synchronized (stories) {
                    stories.add(param.getString("link_info") + "|" + param.getString("content"));
                    responseHandler.onHttpSuccess(new MyStoryInfo("story." + stories.size()));
                }
            }
        });
    }
}
