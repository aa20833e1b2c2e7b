/*
 * Callbacks for changing the bottom menu, status bar visibility and colour, and the title
 * requested by page script.
 */
package com.telvolio.webapp.browser.listeners;

import com.telvolio.webapp.modes.BottomMenuItemModel;

public interface ChangeBottomMenuListener {
    void changeBottomMenu(BottomMenuItemModel model);

    void onHideStatusBar(String state);

    void onJsTitleName(String title, String url);

    void onSetStatusBarColor(String color, String animate, boolean full);
}
