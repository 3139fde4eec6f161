/*
 * Stand-in for the Kakao SDK (not served; a sign-in service): a plain local session, no Kakao servers.
 */
package com.kakao;

public class APIErrorResult {
    private final String errorMessage;

    public APIErrorResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "APIErrorResult{" + errorMessage + "}";
    }
}
