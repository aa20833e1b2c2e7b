package com.telvolio.webapp.anim;

import android.app.Activity;

public class AnimationStyleProvider {
    /**
     * Index 0 means none, so configured values 1 to 4 map to the array directly.
     */
    private static final int[] STYLES = {0, android.R.style.Animation_Dialog, android.R.style.Animation_Toast,
            android.R.style.Animation_Translucent, android.R.style.Animation_InputMethod};
    private static final int[][] ANIMS = {{0, 0}, {android.R.anim.fade_in, android.R.anim.fade_out},
            {android.R.anim.slide_in_left, android.R.anim.slide_out_right}};

    /** Window animation style for a splash animation index; 0 or unknown means none. */
    public int getStyle(int animation) {
        return animation > 0 && animation < STYLES.length ? STYLES[animation] : 0;
    }

    /** Activity transition for an index; 0 or unknown keeps the default. */
    public void apply(int animationStyle, Activity activity) {
        // For example, 1 gives a fade and 2 gives a slide. A value of 3 or above, or a negative
        // one, keeps the default transition.
        if (animationStyle > 0 && animationStyle < ANIMS.length) {
            activity.overridePendingTransition(ANIMS[animationStyle][0], ANIMS[animationStyle][1]);
        }
    }
}
