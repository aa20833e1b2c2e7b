// Stand-in for an outside view animation helper, not served: sets the View properties directly.
package com.animation.helper;

import android.view.View;

public class ViewAnim {
    public static void setScaleX(View view, float value) {
        view.setScaleX(value);
    }

    public static void setScaleY(View view, float value) {
        view.setScaleY(value);
    }

    public static void setAlpha(View view, float value) {
        view.setAlpha(value);
    }

    public static void setTranslationX(View view, float value) {
        view.setTranslationX(value);
    }

    public static void setTranslationY(View view, float value) {
        view.setTranslationY(value);
    }

    public static void setPivotY(View view, float value) {
        view.setPivotY(value);
    }
}
