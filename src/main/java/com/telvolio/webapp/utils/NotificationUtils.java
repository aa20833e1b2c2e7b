/*
 * Reports whether the user lets this app post notifications, using the support library's compat
 * check.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public class NotificationUtils {
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
