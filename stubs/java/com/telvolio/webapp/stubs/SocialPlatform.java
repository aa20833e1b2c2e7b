/* Stand-in for the share, login, pay, mini-program and push platform SDKs, not served: it answers as a
 * platform that is not installed and cannot be reached (nothing sent, unpaid, no login, no push, no token). */
package com.telvolio.webapp.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.Set;

public final class SocialPlatform {
    public static boolean isInstalled(Context ctx, String platform) {
        return false;
    }

    /** Hands a share request to the platform; false when it was not taken. */
    public static boolean share(Activity activity, String platform, Map<String, String> request) {
        return false;
    }

    /** Starts the platform sign-in; false when it could not start. */
    public static boolean login(Activity activity, String platform) {
        return false;
    }

    /** Pay result code: 0 paid, -1 cancelled / unpaid. */
    public static int pay(Context ctx, String platform, String signedRequest) {
        return -1;
    }

    public static boolean openMiniProgram(Context ctx, String appId, String userName, String path, int type) {
        return false;
    }

    public static boolean registerPush(Context ctx, String pushType) {
        return false;
    }

    public static boolean setPushTags(Context ctx, String pushType, Set<String> tags, boolean add) {
        return false;
    }

    public static String pushToken(Context ctx, String pushType) {
        return null;
    }

    /** Result code the platform put in a response intent: 0 success, -1 none. */
    public static int resultCode(Intent response) {
        return -1;
    }
}
