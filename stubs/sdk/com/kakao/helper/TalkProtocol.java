/*
 * Stand-in for the Kakao SDK (not served; a sign-in service): a plain local session, no Kakao servers.
 */
package com.kakao.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class TalkProtocol {
    /** True when the KakaoTalk app is installed. */
    public static boolean existCapriLoginActivityInTalk(Context context, boolean checkVersion) {
        try {
            context.getPackageManager().getPackageInfo("com.kakao.talk", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
