/*
 * Receives page load progress from the system-WebView browser.
 */
package com.telvolio.webapp.browser.listeners;

import com.telvolio.webapp.browser.local.LocalBrowser;

public interface LocalChromeClientListener {
    void pageProgressListener(LocalBrowser view, int progress);
}
