/*
 * Stand-in for the Kakao SDK (not served; a sign-in service): a plain local session, no Kakao servers.
 */
package com.kakao;

public enum AuthType {
    KAKAO_TALK, KAKAO_STORY, KAKAO_ACCOUNT
}
