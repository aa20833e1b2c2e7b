/*
 * Shows and hides a view by animating its layout height over 300 ms. animateHeight writes each
 * animated value into the view's layout params and requests a layout, and the two public methods
 * run it upward from 0 or downward to 0.
 */
package com.telvolio.webapp.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

public class AnimUtils {
    private static final long DURATION = 300;

    /** Collapses the tab bar from height to 0; the content view takes the freed space. */
    public static void animateTabBarWithContent(final View tabHost, final View content, int height) {
        ValueAnimator animator = animateHeight(tabHost, height, 0);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The bar becomes GONE only after the collapse ends, and the content view is then
                // laid out again to fill the freed space.
                tabHost.setVisibility(View.GONE);
                if (content != null) {
                    content.requestLayout();
                }
            }
        });
        animator.start();
    }

    /** Shows the tab bar, growing it from 0 to height. */
    public static void animateTabBar(View tabHost, int height) {
        // Height is set to 0 before the view becomes VISIBLE, so the bar does not show at its full
        // height before the first animation frame.
        tabHost.getLayoutParams().height = 0;
        tabHost.setVisibility(View.VISIBLE);
        animateHeight(tabHost, 0, height).start();
    }

    private static ValueAnimator animateHeight(final View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Changing the layout params alone does not resize the view; requestLayout makes
                // each frame's height take effect.
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        return animator;
    }
}
