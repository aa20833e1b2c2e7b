/*
 * Root of the layout settings: the bottom tab bar, the right and left nav bar menus and the drawer
 * menu as LayoutGroup values, plus the floating-button rows as a plain list. Any part the input
 * omits stays null, so each getter's result needs a null check.
 */
package com.telvolio.webapp.uiconfig;

import com.telvolio.webapp.modes.FloatMenuItem;

import java.util.List;

/** Tab bar, nav bar menus, drawer rows and floating-button items of the settings. */
public class TabLayout {
    private LayoutGroup currentTab;
    private LayoutGroup rightMenu;
    private LayoutGroup leftMenu;
    private LayoutGroup drawerMenu;
    private List<FloatMenuItem> suspensionItems;

    public LayoutGroup getCurrentTab() {
        return currentTab;
    }

    public LayoutGroup getRightMenu() {
        return rightMenu;
    }

    public LayoutGroup getLeftMenu() {
        return leftMenu;
    }

    public LayoutGroup getDrawerMenu() {
        return drawerMenu;
    }

    public List<FloatMenuItem> getSuspensionItems() {
        return suspensionItems;
    }
}
