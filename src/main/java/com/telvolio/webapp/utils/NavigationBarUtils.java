package com.telvolio.webapp.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class NavigationBarUtils {
    /** Full height of the display in px, navigation bar included. */
    public static int getWindowHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics counts the system bars, which getMetrics can leave out.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return dm.heightPixels;
    }
}
