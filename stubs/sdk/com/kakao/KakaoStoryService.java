/*
 * Stand-in for the Kakao SDK (not served; a sign-in service): a plain local session, no Kakao servers.
 */
package com.kakao;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Unlike the Kakao SDK, which calls Kakao's servers, this stub checks only local session state,
 * wraps the URL as given and ignores post params.
 */
public class KakaoStoryService {
    public enum StoryType { LINK }

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static int storyCount;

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
                storyCount++;
                responseHandler.onHttpSuccess(new MyStoryInfo("story." + storyCount));
            }
        });
    }
}
