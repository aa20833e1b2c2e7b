/*
 * One static dispatcher that splits activity results by request code between the login answer path
 * and the share answer path.
 */
package com.telvolio.webapp.component.qq;

import android.app.Activity;
import android.content.Intent;

import com.telvolio.webapp.manager.ShareHelper;
import com.telvolio.webapp.utils.PlatformUtils;

/** Routes the QQ / QZONE platform's answers: 11101 login, 10103 / 10104 share. */
public class TencentComponent {

    public static void handleShareResult(Activity activity, int requestCode, int resultCode, Intent data) {
        boolean ok = resultCode == Activity.RESULT_OK;
        if (requestCode == 11101) {
            PlatformUtils.answerLogin("QQ", ok && data != null ? data.getExtras() : null);
        } else {
            // Any code other than 11101 counts as a share; only 10104 is reported as QZONE, and
            // every other code as QQ.
            ShareHelper.answer(activity, requestCode == 10104 ? "QZONE" : "QQ", ok);
        }
    }
}
