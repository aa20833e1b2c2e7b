package com.telvolio.webapp.views;

import android.content.Context;

import com.telvolio.webapp.uiconfig.LayoutItem;

import java.util.List;

/** Sub-menu of a tab, as wide as one of the tabCount tabs. */
public class PopupMenu extends NavMenuPopup {

    public PopupMenu(Context context, List<LayoutItem> items, int tabCount) {
        // Each popup is one tab wide. For example, a 1080 px screen with 4 tabs gives 270 px. A
        // tab count of 0 is taken as 1, so it never divides by zero.
        super(context, items, null, null, context.getResources().getDisplayMetrics().widthPixels / Math.max(tabCount, 1));
    }
}
