// Host settings for Robolectric (robolectric.properties names these shadows):
// - Robolectric's own TabHost shadow keeps tabs in a list without the real tab views, so the app's
//   tab bar (TabWidget children, touch listeners) runs on the framework's TabHost instead;
// - a WebView reports each page it loads as loaded (started, progress 100, finished), as a
//   rendering engine does, and keeps the scripts posted to it for the start to print.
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
            if (!url.startsWith("javascript:")) {
                performSuccessfulPageLoadClientCallbacks();
            } else {
                POSTED.add(url);
            }
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            POSTED.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
