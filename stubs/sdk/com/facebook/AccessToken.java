/*
 * Stand-in for the Facebook SDK (a sign-in service: it logs in and shares only through Facebook's own app
 * and servers): logging in makes a local token, sharing posts locally and gives a new post id.
 */
package com.facebook;

public final class AccessToken {
    private static AccessToken currentAccessToken;
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }
}
