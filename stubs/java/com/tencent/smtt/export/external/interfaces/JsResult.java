// Stand-in for the X5 SDK JS dialog result, not served: wraps the system WebView's result.
package com.tencent.smtt.export.external.interfaces;

public interface JsResult {
    void confirm();

    void cancel();
}
