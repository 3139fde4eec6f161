/*
 * Stand-in for the Facebook SDK (a sign-in service: it logs in and shares only through Facebook's own app
 * and servers): logging in makes a local token, sharing posts locally and gives a new post id.
 */
package com.facebook;

public abstract class AccessTokenTracker {
    private boolean tracking = true;

    public boolean isTracking() {
        return tracking;
    }

    public void stopTracking() {
        tracking = false;
    }
}
