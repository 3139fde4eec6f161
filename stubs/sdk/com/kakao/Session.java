/*
 * Stand-in for the Kakao SDK (not served; a sign-in service): a plain local session, no Kakao servers.
 */
package com.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
    private static Session currentSession;
    private final List<SessionCallback> callbacks = new ArrayList<SessionCallback>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String accessToken;
    private boolean opening;

    public static synchronized void initialize(Context context) {
        if (currentSession == null) {
            currentSession = new Session();
        }
    }

    public static Session getCurrentSession() {
        return currentSession;
    }

    public void addCallback(SessionCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(SessionCallback callback) {
        callbacks.remove(callback);
    }

    /** Signs in with the given way and reports the opened session on the main thread, later. */
    public void open(AuthType authType, Activity activity) {
        opening = true;
        for (SessionCallback callback : new ArrayList<SessionCallback>(callbacks)) {
            callback.onSessionOpening();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                accessToken = "kakao-" + UUID.randomUUID();
                opening = false;
                for (SessionCallback callback : new ArrayList<SessionCallback>(callbacks)) {
                    callback.onSessionOpened();
                }
            }
        });
    }

    public boolean isOpened() {
        return accessToken != null;
    }

    public boolean isClosed() {
        return accessToken == null && !opening;
    }

    public boolean isOpenable() {
        return accessToken != null;
    }

    public boolean implicitOpen() {
        return accessToken != null;
    }

    public void checkAccessTokenInfo() {
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** The local sign-in opens no activity, so no result is ever its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
