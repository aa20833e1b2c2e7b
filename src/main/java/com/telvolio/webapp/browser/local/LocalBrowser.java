/*
 * A system WebView configured for the app: script, DOM storage, databases, geolocation and wide
 * viewports are on, and non-web links are handed to other apps. It also installs a
 * LocalBrowserChromeClient. Created in an activity, it gets an ActivityResult helper; created
 * inside MainActivity with a callback, it also exposes the Bridge to page script as BSL. Other
 * code runs script in it through postJs.
 */
package com.telvolio.webapp.browser.local;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.ActivityResult;
import com.telvolio.webapp.browser.Bridge;
import com.telvolio.webapp.browser.WebViewUtils;
import com.telvolio.webapp.browser.listeners.WebViewJavaScripteCallback;
import com.telvolio.webapp.utils.MainThreadHandler;

/** The system WebView with the app's settings, chrome client and (in MainActivity) the BSL bridge. */
public class LocalBrowser extends WebView {
    /**
     * Pending file-chooser callbacks in the single-Uri and Uri-array forms, public so code outside
     * the view can answer them.
     */
    public ValueCallback<Uri> mUploadMessage;
    public ValueCallback<Uri[]> mUploadCallback;
    /**
     * Null when the context is not an Activity.
     */
    public ActivityResult activityResult;
    private final LocalBrowserChromeClient chromeClient;

    public LocalBrowser(Context context, WebViewJavaScripteCallback jsCallback) {
        super(context);
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true for non-web schemes, which keeps them out of the WebView.
                return WebViewUtils.openOutside(view.getContext(), url);
            }
        });
        chromeClient = new LocalBrowserChromeClient(this);
        setWebChromeClient(chromeClient);
        if (context instanceof Activity) {
            activityResult = new ActivityResult((Activity) context);
        }
        if (jsCallback != null && context instanceof MainActivity) {
            // Page script sees the bridge as the global object BSL; it is not added for other
            // hosts or a null callback.
            addJavascriptInterface(new Bridge((Activity) context, this, jsCallback), "BSL");
        }
    }

    public LocalBrowserChromeClient getLocalBrowserChromeClient() {
        return chromeClient;
    }

    /** Runs a "javascript:..." or plain script in the page, on the UI thread. */
    public void postJs(String js) {
        if (TextUtils.isEmpty(js)) {
            return;
        }
        // evaluateJavascript takes plain script, so a leading "javascript:" is dropped; for
        // example, javascript:cb('x') runs as cb('x').
        final String code = js.startsWith("javascript:") ? js.substring(11) : js;
        // Posted to the main thread because WebView calls must run there, and callers such as the
        // bridge may be on another thread.
        MainThreadHandler.run(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(code, null);
            }
        });
    }
}
