// Stand-in for the X5 SDK console message, not served: the system WebView's message in X5 form.
package com.tencent.smtt.export.external.interfaces;

public class ConsoleMessage {
    public enum MessageLevel { TIP, LOG, WARNING, ERROR, DEBUG }

    private final MessageLevel level;
    private final String message;

    public ConsoleMessage(String message, MessageLevel level) {
        this.message = message;
        this.level = level;
    }

    public MessageLevel messageLevel() {
        return level;
    }

    public String message() {
        return message;
    }
}
