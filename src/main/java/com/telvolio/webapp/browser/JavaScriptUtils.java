/*
 * Builds "javascript:" callback URLs for page callbacks and runs script in whichever of the two
 * browser view types the app is using.
 */
package com.telvolio.webapp.browser;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.telvolio.webapp.browser.local.LocalBrowser;
import com.telvolio.webapp.browser.x5.X5Browser;

public class JavaScriptUtils {

    /** "javascript:name('data')" with data escaped; a name already holding "(...)" is used as is. */
    public static String genericCallbackFunction(String callbackName, String data) {
        if (TextUtils.isEmpty(callbackName)) {
            return null;
        }
        String name = callbackName.trim();
        if (name.startsWith("javascript:")) {
            // Strips the 11-character "javascript:" prefix so it is not doubled below.
            name = name.substring(11);
        }
        // A complete call such as "cb(1)" is kept as it is, and data is ignored.
        if (name.endsWith(")")) {
            return "javascript:" + name;
        }
        // For example, name "cb" with data "it's" gives javascript:cb('it\'s').
        return "javascript:" + name + "('" + escape(data) + "')";
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        // Backslashes are escaped first, so the backslashes added by the later replacements are
        // not doubled. Line and paragraph separators are escaped because they would end a
        // JavaScript string literal.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }

    /** Runs js in the given LocalBrowser or X5Browser (postJs switches to the UI thread). */
    public static void postJsInWebView(Activity activity, ViewGroup webview, String js) {
        // Nothing runs once the activity is finishing; views of any other type are ignored.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (webview instanceof LocalBrowser) {
            ((LocalBrowser) webview).postJs(js);
        } else if (webview instanceof X5Browser) {
            ((X5Browser) webview).postJs(js);
        }
    }
}
