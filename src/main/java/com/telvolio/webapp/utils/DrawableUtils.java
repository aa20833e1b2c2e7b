/*
 * Builds drawables and text colours that switch on state_selected, from plain colours or from
 * drawable resource names.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;

public class DrawableUtils {
    private static final int[] SELECTED = {android.R.attr.state_selected};
    /**
     * The empty state set matches any state. StateListDrawable and ColorStateList take the first
     * match, so DEFAULT must be added after SELECTED, or the selected look would never show.
     */
    private static final int[] DEFAULT = {};

    public static Drawable createBackground(int normal, int selected) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(SELECTED, new ColorDrawable(selected));
        drawable.addState(DEFAULT, new ColorDrawable(normal));
        return drawable;
    }

    public static ColorStateList createTextColor(int normal, int selected) {
        return new ColorStateList(new int[][]{SELECTED, DEFAULT}, new int[]{selected, normal});
    }

    /** Selector of two drawables given by resource name; a name that resolves to nothing is left out. */
    public static Drawable createIcon(Context context, String def, String sel) {
        StateListDrawable drawable = new StateListDrawable();
        // A name that resolves to id 0 is skipped. If both are skipped, the selector is empty and
        // draws nothing.
        int selId = ResourceUtils.getDrawableId(context, sel);
        int defId = ResourceUtils.getDrawableId(context, def);
        if (selId != 0) {
            drawable.addState(SELECTED, ContextCompat.getDrawable(context, selId));
        }
        if (defId != 0) {
            drawable.addState(DEFAULT, ContextCompat.getDrawable(context, defId));
        }
        return drawable;
    }
}
