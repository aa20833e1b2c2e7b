/*
 * A DrawerLayout with only the inflation constructor, adding no behavior of its own.
 */
package com.telvolio.webapp.views;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public class MyDrawerLayout extends DrawerLayout {
    public MyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
