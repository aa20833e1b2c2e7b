/*
 * Two static entry points, called from activity result handling, that turn SINA login and share
 * results into calls on PlatformUtils and ShareHelper.
 */
package com.telvolio.webapp.component;

import android.app.Activity;
import android.content.Intent;

import com.telvolio.webapp.manager.ShareHelper;
import com.telvolio.webapp.stubs.SocialPlatform;
import com.telvolio.webapp.utils.PlatformUtils;

/** Routes the SINA platform's login and share answers to the page callbacks. */
public class WeiboComponent {
    private static final int REQUEST_LOGIN = 32973;

    public static void setLoginResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are left for other handlers.
        if (requestCode != REQUEST_LOGIN) {
            return;
        }
        // Extras are passed only for RESULT_OK with data; a cancel or missing data passes null.
        PlatformUtils.answerLogin("SINA", resultCode == Activity.RESULT_OK && data != null ? data.getExtras() : null);
    }

    public static void handleWeiboResponse(Activity activity, Intent intent) {
        if (intent != null) {
            ShareHelper.answer(activity, "SINA", SocialPlatform.resultCode(intent) == 0);
        }
    }
}
