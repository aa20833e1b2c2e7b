/*
 * The X5 WebView, set up like LocalBrowser, with page lifecycle events forwarded to an optional
 * X5BrowserClientListener. Both constructors run init. The layout constructor passes no JavaScript
 * callback, so only the code constructor used inside MainActivity can add the BSL bridge. The
 * chrome client is created in init. setVideoFullView, setBrowserChromeClientListener and the
 * camera helpers in WebViewUtils all work through it. postJs runs script on the UI thread.
 */
package com.telvolio.webapp.browser.x5;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.telvolio.webapp.activity.MainActivity;
import com.telvolio.webapp.browser.ActivityResult;
import com.telvolio.webapp.browser.Bridge;
import com.telvolio.webapp.browser.WebViewUtils;
import com.telvolio.webapp.browser.listeners.WebViewJavaScripteCallback;
import com.telvolio.webapp.browser.listeners.X5BrowserClientListener;
import com.telvolio.webapp.browser.listeners.X5ChromeClientListener;
import com.telvolio.webapp.utils.MainThreadHandler;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/** The X5 WebView with the app's settings, chrome client and (in MainActivity) the BSL bridge. */
public class X5Browser extends WebView {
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
    private X5BrowserChromeClient chromeClient;
    /**
     * Optional, and each forwarded event checks it for null, so events that happen before
     * setBrowserListener is called are dropped.
     */
    private X5BrowserClientListener clientListener;

    public X5Browser(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout-inflation path has no callback, so no bridge is added.
        init(null);
    }

    public X5Browser(Context context, WebViewJavaScripteCallback jsCallback) {
        super(context);
        init(jsCallback);
    }

    private void init(WebViewJavaScripteCallback jsCallback) {
        // Only script and DOM storage are switched on here, fewer settings than LocalBrowser
        // enables.
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (clientListener != null) {
                    // The listener hears every navigation, including non-web links that
                    // openOutside then hands to another app.
                    clientListener.pageBeforeStartListener(X5Browser.this, url);
                }
                // Returns true for non-web schemes, which keeps them out of the view.
                return WebViewUtils.openOutside(getContext(), url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (clientListener != null) {
                    clientListener.pageStartedListener(X5Browser.this, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (clientListener != null) {
                    clientListener.pageReadyListener(X5Browser.this, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (clientListener != null) {
                    // Forwards the failing URL and the engine's error code; the description is not
                    // passed on.
                    clientListener.pageErrorListener(X5Browser.this, failingUrl, errorCode);
                }
            }
        });
        chromeClient = new X5BrowserChromeClient(this);
        setWebChromeClient(chromeClient);
        Context c = getContext();
        if (c instanceof Activity) {
            activityResult = new ActivityResult((Activity) c);
        }
        if (jsCallback != null && c instanceof MainActivity) {
            // Same rule as LocalBrowser: the bridge is added only inside MainActivity with a
            // non-null callback.
            addJavascriptInterface(new Bridge((Activity) c, this, jsCallback), "BSL");
        }
    }

    public void setVideoFullView(FrameLayout view) {
        chromeClient.setVideoFullView(view);
    }

    public void loadBaseUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            // A null or empty URL is ignored.
            loadUrl(url);
        }
    }

    public void setBrowserListener(X5BrowserClientListener listener) {
        clientListener = listener;
    }

    public void setBrowserChromeClientListener(X5ChromeClientListener listener) {
        // Progress and title events come from the chrome client, so the listener is attached
        // there.
        chromeClient.setX5ChromeClientListener(listener);
    }

    public X5BrowserChromeClient getX5BrowserChromeClient() {
        return chromeClient;
    }

    /** Runs a "javascript:..." or plain script in the page, on the UI thread. */
    public void postJs(String js) {
        if (TextUtils.isEmpty(js)) {
            return;
        }
        // evaluateJavascript takes plain script, so a leading "javascript:" is dropped.
        final String code = js.startsWith("javascript:") ? js.substring(11) : js;
        // Posted to the main thread because WebView calls must run there, and callers may be on
        // another thread.
        MainThreadHandler.run(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(code, null);
            }
        });
    }
}
