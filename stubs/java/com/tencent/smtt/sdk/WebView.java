// Stand-in for the X5 SDK WebView, not served: the X5 renderer is replaced by a system WebView child.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.FrameLayout;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;

public class WebView extends FrameLayout {
    public static class HitTestResult {
        public static final int IMAGE_TYPE = 5;
        private final int type;
        private final String extra;

        HitTestResult(int type, String extra) {
            this.type = type;
            this.extra = extra;
        }

        public int getType() {
            return type;
        }

        public String getExtra() {
            return extra;
        }
    }

    private final android.webkit.WebView web;

    public WebView(Context context) {
        this(context, null);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        web = new android.webkit.WebView(context);
        addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public android.webkit.WebView getSystemWebView() {
        return web;
    }

    public WebSettings getSettings() {
        return new WebSettings(web.getSettings());
    }

    public void loadUrl(String url) {
        web.loadUrl(url);
    }

    public String getUrl() {
        return web.getUrl();
    }

    public String getTitle() {
        return web.getTitle();
    }

    public void reload() {
        web.reload();
    }

    public boolean canGoBack() {
        return web.canGoBack();
    }

    public void goBack() {
        web.goBack();
    }

    public boolean canGoForward() {
        return web.canGoForward();
    }

    public void goForward() {
        web.goForward();
    }

    public void onPause() {
        web.onPause();
    }

    public void onResume() {
        web.onResume();
    }

    public void destroy() {
        web.destroy();
    }

    public void clearCache(boolean includeDiskFiles) {
        web.clearCache(includeDiskFiles);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        web.evaluateJavascript(script, callback);
    }

    public void addJavascriptInterface(Object object, String name) {
        web.addJavascriptInterface(object, name);
    }

    public HitTestResult getHitTestResult() {
        android.webkit.WebView.HitTestResult r = web.getHitTestResult();
        return new HitTestResult(r.getType(), r.getExtra());
    }

    public void setWebViewClient(final WebViewClient c) {
        // Only these four callbacks reach the client, and every other system callback keeps the
        // system default. On newer Android, the system's default request-based overloads call
        // these string forms, and its default error overload passes only main-frame failures on to
        // the four-argument onReceivedError.
        web.setWebViewClient(c == null ? null : new android.webkit.WebViewClient() {
            @Override
            public void onPageStarted(android.webkit.WebView v, String url, Bitmap favicon) {
                c.onPageStarted(WebView.this, url, favicon);
            }

            @Override
            public void onPageFinished(android.webkit.WebView v, String url) {
                c.onPageFinished(WebView.this, url);
            }

            @Override
            public void onReceivedError(android.webkit.WebView v, int code, String description, String url) {
                c.onReceivedError(WebView.this, code, description, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView v, String url) {
                return c.shouldOverrideUrlLoading(WebView.this, url);
            }
        });
    }

    public void setWebChromeClient(final WebChromeClient c) {
        web.setWebChromeClient(c == null ? null : new android.webkit.WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage m) {
                // The system's five message levels have the same names as the stub enum, so
                // valueOf maps each one.
                return c.onConsoleMessage(new ConsoleMessage(m.message(),
                        ConsoleMessage.MessageLevel.valueOf(m.messageLevel().name())));
            }

            @Override
            public void onExceededDatabaseQuota(String url, String id, long quota, long estimated, long total,
                                                android.webkit.WebStorage.QuotaUpdater u) {
                c.onExceededDatabaseQuota(url, id, quota, estimated, total, quota(u));
            }

            @Override
            public void onReachedMaxAppCacheSize(long needed, long total, android.webkit.WebStorage.QuotaUpdater u) {
                c.onReachedMaxAppCacheSize(needed, total, quota(u));
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback cb) {
                c.onGeolocationPermissionsShowPrompt(origin, new GeolocationPermissionsCallback() {
                    public void invoke(String o, boolean allow, boolean retain) {
                        cb.invoke(o, allow, retain);
                    }
                });
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                c.onGeolocationPermissionsHidePrompt();
            }

            // Only this two-argument form is forwarded, so a client's onShowCustomView overload
            // that takes an orientation is never called here.
            @Override
            public void onShowCustomView(View view, final CustomViewCallback cb) {
                c.onShowCustomView(view, new IX5WebChromeClient.CustomViewCallback() {
                    public void onCustomViewHidden() {
                        cb.onCustomViewHidden();
                    }
                });
            }

            @Override
            public void onHideCustomView() {
                c.onHideCustomView();
            }

            @Override
            public boolean onShowFileChooser(android.webkit.WebView v, final android.webkit.ValueCallback<Uri[]> cb,
                                             final FileChooserParams p) {
                ValueCallback<Uri[]> files = new ValueCallback<Uri[]>() {
                    public void onReceiveValue(Uri[] value) {
                        cb.onReceiveValue(value);
                    }
                };
                return c.onShowFileChooser(WebView.this, files, new WebChromeClient.FileChooserParams() {
                    public int getMode() {
                        return p.getMode();
                    }

                    public String[] getAcceptTypes() {
                        return p.getAcceptTypes();
                    }

                    public boolean isCaptureEnabled() {
                        return p.isCaptureEnabled();
                    }
                });
            }

            @Override
            public boolean onJsAlert(android.webkit.WebView v, String url, String message, android.webkit.JsResult r) {
                return c.onJsAlert(WebView.this, url, message, result(r));
            }

            @Override
            public boolean onJsConfirm(android.webkit.WebView v, String url, String message, android.webkit.JsResult r) {
                return c.onJsConfirm(WebView.this, url, message, result(r));
            }

            @Override
            public boolean onJsPrompt(android.webkit.WebView v, String url, String message, String value,
                                      android.webkit.JsPromptResult r) {
                return c.onJsPrompt(WebView.this, url, message, value, result(r));
            }

            @Override
            public void onReceivedTitle(android.webkit.WebView v, String title) {
                c.onReceivedTitle(WebView.this, title);
            }

            @Override
            public void onProgressChanged(android.webkit.WebView v, int progress) {
                c.onProgressChanged(WebView.this, progress);
            }
        });
    }

    private static WebStorage.QuotaUpdater quota(final android.webkit.WebStorage.QuotaUpdater u) {
        return new WebStorage.QuotaUpdater() {
            public void updateQuota(long newQuota) {
                u.updateQuota(newQuota);
            }
        };
    }

    /**
     * Alert, confirm and prompt results all go through this wrapper, so a prompt can only be
     * confirmed or cancelled. Unlike the SDK's JsPromptResult, it has no confirm that takes the
     * typed text.
     */
    private static JsPromptResult result(final android.webkit.JsResult r) {
        return new JsPromptResult() {
            public void confirm() {
                r.confirm();
            }

            public void cancel() {
                r.cancel();
            }
        };
    }
}
