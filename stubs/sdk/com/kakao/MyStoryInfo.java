/*
 * Stand-in for the Kakao SDK (not served; a sign-in service): a plain local session, no Kakao servers.
 */
package com.kakao;

public class MyStoryInfo {
    private final String id;

    MyStoryInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
