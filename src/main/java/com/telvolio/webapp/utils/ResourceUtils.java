package com.telvolio.webapp.utils;

import android.content.Context;
import android.text.TextUtils;

public class ResourceUtils {
    /** Id of the drawable (or else mipmap) named name, with any file extension dropped; 0 if none. */
    public static int getDrawableId(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        // "logo.png" becomes "logo". A name whose only dot is at the start, like ".png", is kept
        // whole.
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        String pkg = context.getPackageName();
        int id = context.getResources().getIdentifier(name, "drawable", pkg);
        // A drawable takes precedence over a mipmap of the same name.
        return id != 0 ? id : context.getResources().getIdentifier(name, "mipmap", pkg);
    }
}
