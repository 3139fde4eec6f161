/*
 * Stand-in for the Facebook SDK (a sign-in service: it logs in and shares only through Facebook's own app
 * and servers): logging in makes a local token, sharing posts locally and gives a new post id.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
