package com.telvolio.webapp.browser.listeners;

import com.telvolio.webapp.modes.BottomMenuItemModel;

public interface ChangeBottomMenuListener {
    void changeBottomMenu(BottomMenuItemModel model);

    void onHideState(String state);

    void onJsTitleName(String title, String url);

    void onSetStateBarColor(String color, String alpha, boolean full);
}
