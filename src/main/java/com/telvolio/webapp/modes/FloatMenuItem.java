/*
 * Read-only row for the floating-button menu holding a title, a button function and a button
 * script, set only from outside data since it has no setters or constructor.
 */
package com.telvolio.webapp.modes;

/** One row of the floating-button menu. */
public class FloatMenuItem {
    private String title;
    private String btnFunction;
    private String btnJs;

    public String getTitle() {
        return title;
    }

    public String getBtnFunction() {
        return btnFunction;
    }

    public String getBtnJs() {
        return btnJs;
    }
}
