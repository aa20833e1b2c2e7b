/*
 * One tab or menu row from the settings; menuItems lets a row hold child rows of the same type, so
 * menus can nest. Only title, url, function and clickEvent can be changed after loading, through
 * setters, while the other values are read-only.
 */
package com.telvolio.webapp.uiconfig;

import java.util.List;

/** One tab or menu row of the settings. */
public class LayoutItem {
    private int type;
    private String title;
    private String label;
    private String iconDefault;
    private String iconSelect;
    private String url;
    private String defaultUrl;
    private String function;
    private String functionType;
    private String clickEvent;
    private String textSize;
    /**
     * Null when the input gives a row no children, so callers check before iterating.
     */
    private List<LayoutItem> menuItems;

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return label;
    }

    public String getIconDefault() {
        return iconDefault;
    }

    public String getIconSelect() {
        return iconSelect;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDefaultUrl() {
        return defaultUrl;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getFunctionType() {
        return functionType;
    }

    public void setClickEvent(String clickEvent) {
        this.clickEvent = clickEvent;
    }

    public String getTextSize() {
        return textSize;
    }

    public List<LayoutItem> getMenuItems() {
        return menuItems;
    }
}
