/*
 * Read-only holder for one tab change request; with no setters or constructor, its values can only
 * come from deserializing the page's JSON.
 */
package com.telvolio.webapp.modes;

/** Change request for one tab, sent by the page as JSON. */
public class BottomMenuItemModel {
    private int itemId;
    /**
     * Starts at -1, so it stays -1 unless the input sets it; fontSize follows the same rule, while
     * itemId defaults to 0 and the strings to null.
     */
    private int selectId = -1;
    private int fontSize = -1;
    private String imageDefault;
    private String imageSelect;
    private String title;
    private String colorDefault;
    private String colorSelect;
    private String style;
    private String name;
    private String url;
    private String function;
    private String clickEvent;

    public int getItemId() {
        return itemId;
    }

    public int getSelectId() {
        return selectId;
    }

    public int getFontSize() {
        return fontSize;
    }

    public String getImageDefault() {
        return imageDefault;
    }

    public String getImageSelect() {
        return imageSelect;
    }

    public String getTitle() {
        return title;
    }

    public String getColorDefault() {
        return colorDefault;
    }

    public String getColorSelect() {
        return colorSelect;
    }

    public String getStyle() {
        return style;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getFunction() {
        return function;
    }

    public String getClickEvent() {
        return clickEvent;
    }
}
