/*
 * Load progress and received page titles from the X5 browser's chrome client.
 */
package com.telvolio.webapp.browser.listeners;

import com.telvolio.webapp.browser.x5.X5Browser;

public interface X5ChromeClientListener {
    void pageProgressListener(X5Browser view, int progress);

    void receivedTitleListener(X5Browser view, String title);
}
