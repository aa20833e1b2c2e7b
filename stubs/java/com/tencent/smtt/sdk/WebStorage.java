// Stand-in for the X5 SDK web storage, not served: only its quota updater.
package com.tencent.smtt.sdk;

public class WebStorage {
    public interface QuotaUpdater {
        void updateQuota(long newQuota);
    }
}
