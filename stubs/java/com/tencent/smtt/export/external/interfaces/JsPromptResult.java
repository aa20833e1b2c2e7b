// Stand-in for the X5 SDK JS prompt result, not served: wraps the system WebView's result.
package com.tencent.smtt.export.external.interfaces;

public interface JsPromptResult extends JsResult {
}
