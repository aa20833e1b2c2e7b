// Host settings for Robolectric (robolectric.properties names these shadows):
// - Robolectric's own TabHost shadow keeps tabs in a list without the real tab views, so the app's
//   tab bar (TabWidget children, touch listeners) runs on the framework's TabHost instead;
// - a WebView reports each page it loads as loaded (started, progress 100, finished) and keeps it
//   in its back history, as a rendering engine does, runs a "javascript:" URL as a script in the
//   page it shows, and keeps the scripts posted to it for the start to print.
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        public static final List<String> POSTED = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            if (url.startsWith("javascript:")) {
                // a script runs in the page shown: the page's URL and history stay
                evaluateJavascript(url.substring("javascript:".length()), null);
                return;
            }
            // Callbacks fire inside loadUrl, before the URL is set; a real WebView reports them
            // after loadUrl returns.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
            pushEntryToHistory(url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            POSTED.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
