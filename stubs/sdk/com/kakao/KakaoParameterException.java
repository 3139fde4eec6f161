/*
 * Stand-in for the Kakao SDK (not served; a sign-in service): a plain local session, no Kakao servers.
 */
package com.kakao;

public class KakaoParameterException extends Exception {
    public KakaoParameterException(String message) {
        super(message);
    }
}
