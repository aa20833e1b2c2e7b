package com.telvolio.webapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;

/** Empties the app cache dir and the WebView caches on a worker thread, then stops. */
public class CacheClearService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(() -> {
            clear(getCacheDir(), false);
            File webview = getDir("webview", Context.MODE_PRIVATE);
            clear(new File(webview, "Cache"), true);
            clear(new File(webview, "Default/HTTP Cache"), true);
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    private static void clear(File file, boolean self) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                clear(child, true);
            }
        }
        if (self) {
            file.delete();
        }
    }
}
