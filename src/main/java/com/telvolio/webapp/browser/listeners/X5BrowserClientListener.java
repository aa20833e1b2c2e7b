/*
 * Page lifecycle events from X5Browser: a navigation about to be decided, load start, load finish,
 * and a load error with the failing URL and code.
 */
package com.telvolio.webapp.browser.listeners;

import android.graphics.Bitmap;

import com.telvolio.webapp.browser.x5.X5Browser;

public interface X5BrowserClientListener {
    void pageErrorListener(X5Browser view, String url, int errorCode);

    void pageReadyListener(X5Browser view, String url);

    void pageStartedListener(X5Browser view, String url, Bitmap favicon);

    void pageBeforeStartListener(X5Browser view, String url);
}
