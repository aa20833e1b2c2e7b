/*
 * Started service that clears caches off the main thread: it empties the app cache dir but keeps
 * the dir, removes the two WebView cache folders inside the private "webview" dir along with the
 * folders, drops the two WebView cache databases, and then stops.
 */
package com.telvolio.webapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.telvolio.webapp.utils.AppUtils;

import java.io.File;

/** Empties the app cache dir and the WebView caches on a worker thread, then stops. */
public class CacheClearService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppUtils.delete(getCacheDir(), false);
                File webview = getDir("webview", Context.MODE_PRIVATE);
                AppUtils.delete(new File(webview, "Cache"), true);
                AppUtils.delete(new File(webview, "Default/HTTP Cache"), true);
                deleteDatabase("webview.db");
                deleteDatabase("webviewCache.db");
                // Passing startId stops the service only if no newer start request has arrived
                // since.
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
