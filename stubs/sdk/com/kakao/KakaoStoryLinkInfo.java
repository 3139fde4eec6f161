/*
 * Stand-in for the Kakao SDK (not served; a sign-in service): a plain local session, no Kakao servers.
 */
package com.kakao;

import android.net.Uri;

public class KakaoStoryLinkInfo {
    private final String requestUrl;

    KakaoStoryLinkInfo(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    /** Valid when the URL asked for is a web address with a host. */
    public boolean isValidResult() {
        Uri uri = Uri.parse(requestUrl);
        return uri.getHost() != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()));
    }

    public String getRequestURL() {
        return requestUrl;
    }
}
