/*
 * Receives menu clicks, with one method for layout items and one for floating-menu items.
 */
package com.telvolio.webapp.views;

import com.telvolio.webapp.modes.FloatMenuItem;
import com.telvolio.webapp.uiconfig.LayoutItem;

public interface MenuItemListener {
    void menuItemClick(LayoutItem item);

    void menuItemClick(FloatMenuItem item);
}
