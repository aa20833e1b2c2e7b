/*
 * Read-only description of one tab bar or menu from the settings: the index selected first, the
 * item list, and the look for normal and selected states. Height, text size and colours are kept
 * as strings for readers to parse, and any key the input omits stays null (defaultIndex stays 0).
 */
package com.telvolio.webapp.uiconfig;

import java.util.List;

/** A tab bar or a menu: its items and their look. */
public class LayoutGroup {
    private int defaultIndex;
    private List<LayoutItem> items;
    private String heightDp;
    private String bgColorNormal;
    private String bgColorSelected;
    private String textSize;
    private String textColorNormal;
    private String textColorSelected;

    public int getDefaultIndex() {
        return defaultIndex;
    }

    public List<LayoutItem> getItems() {
        return items;
    }

    public String getHeightDp() {
        return heightDp;
    }

    public String getBgColorNormal() {
        return bgColorNormal;
    }

    public String getBgColorSelected() {
        return bgColorSelected;
    }

    public String getTextSize() {
        return textSize;
    }

    public String getTextColorNormal() {
        return textColorNormal;
    }

    public String getTextColorSelected() {
        return textColorSelected;
    }
}
