/*
 * Stand-in for the Facebook SDK (a sign-in service: it logs in and shares only through Facebook's own app
 * and servers): logging in makes a local token, sharing posts locally and gives a new post id.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        /** The local sign-in and share open no activity, so no result is theirs. */
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
