// Stand-in for the X5 SDK value callback, not served: the system WebView's callback under the X5 name.
package com.tencent.smtt.sdk;

public interface ValueCallback<T> extends android.webkit.ValueCallback<T> {
}
