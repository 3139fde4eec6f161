/*
 * Stand-in for the Kakao SDK (not served; a sign-in service): a plain local session, no Kakao servers.
 */
package com.kakao.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public class StoryProtocol {
    /** True when the KakaoStory app is installed. */
    public static boolean existCapriLoginActivityInStory(Context context, boolean checkVersion) {
        try {
            context.getPackageManager().getPackageInfo("com.kakao.story", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
