/*
 * Stand-in for the Facebook SDK (a sign-in service: it logs in and shares only through Facebook's own app
 * and servers): logging in makes a local token, sharing posts locally and gives a new post id.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
