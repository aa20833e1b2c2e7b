/*
 * Shows a nav menu's items in a RecyclerView popup and forwards clicks to the host context. The
 * public constructor takes the left group when present, otherwise the right, at two fifths of the
 * screen width: 432 px on a 1080 px screen. setUp holds the popup settings shared with FloatMenu.
 */
package com.telvolio.webapp.views;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.telvolio.webapp.adapter.MenuAdapter;
import com.telvolio.webapp.modes.FloatMenuItem;
import com.telvolio.webapp.uiconfig.LayoutGroup;
import com.telvolio.webapp.uiconfig.LayoutItem;

import java.util.List;

/** Drop-down list of a nav menu (left or right, whichever is given); a click closes it and goes to the host. */
public class NavMenuPopup extends PopupWindow {

    public NavMenuPopup(Context context, LayoutGroup left, LayoutGroup right) {
        this(context, left != null ? left : right, context.getResources().getDisplayMetrics().widthPixels * 2 / 5);
    }

    private NavMenuPopup(Context context, LayoutGroup group, int width) {
        this(context, group.getItems(), group.getTextColorNormal(), group.getBgColorNormal(), width);
    }

    NavMenuPopup(Context context, List<LayoutItem> items, String textColor, String bgColor, int width) {
        super(context);
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        // The adapter gets the Relay rather than the host context, so item clicks pass through it.
        list.setAdapter(new MenuAdapter(new Relay(context), items, textColor, bgColor));
        setUp(this, list, width);
    }

    /** The set-up of the app's pop-up menus: content, width, white background, closed by a touch outside. */
    static void setUp(PopupWindow popup, View content, int width) {
        popup.setContentView(content);
        popup.setWidth(width);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Being focusable with outside touches enabled, together with a set background, makes a
        // tap outside close the popup.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
    }

    /**
     * Wraps the host context for the adapter, so a click first dismisses this popup and then
     * reaches the host, which must implement MenuItemListener.
     */
    private class Relay extends ContextWrapper implements MenuItemListener {
        Relay(Context base) {
            super(base);
        }

        @Override
        public void menuItemClick(LayoutItem item) {
            dismiss();
            ((MenuItemListener) getBaseContext()).menuItemClick(item);
        }

        @Override
        public void menuItemClick(FloatMenuItem item) {
            dismiss();
            ((MenuItemListener) getBaseContext()).menuItemClick(item);
        }
    }
}
