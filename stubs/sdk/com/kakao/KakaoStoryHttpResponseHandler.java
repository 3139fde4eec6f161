/*
 * Stand-in for the Kakao SDK (not served; a sign-in service): a plain local session, no Kakao servers.
 */
package com.kakao;

public abstract class KakaoStoryHttpResponseHandler<T> {
    protected abstract void onNotKakaoStoryUser();

    protected abstract void onFailure(APIErrorResult errorResult);

    protected abstract void onHttpSuccess(T responseObj);

    protected abstract void onHttpSessionClosedFailure(APIErrorResult errorResult);
}
