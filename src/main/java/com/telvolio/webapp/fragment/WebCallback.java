/*
 * Lets a fragment be told that a tab was reselected.
 */
package com.telvolio.webapp.fragment;

import com.telvolio.webapp.uiconfig.LayoutItem;

public interface WebCallback {
    void onTabReselect(LayoutItem item, int index, boolean force);
}
