/*
 * Fires a background GET for a click-tracking url, resolving relative urls against the
 * clickReportUrl setting read once at construction; any failure is only logged.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.text.TextUtils;

import com.telvolio.webapp.config.AppConfig;

import java.io.IOException;

public class ClickReporter {
    private final String base;

    public ClickReporter(Context context) {
        base = AppConfig.getInstance(context).clickReportUrl;
    }

    /** Sends a GET to url (a relative url is put after the clickReportUrl setting) on a worker thread. */
    public void report(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        final String target = url.startsWith("http") || TextUtils.isEmpty(base) ? url : base + url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DownloadUtils.fetch(target);
                } catch (IOException | RuntimeException e) {
                    LogUtils.error("click report failed " + target + ": " + e);
                }
            }
        }).start();
    }
}
