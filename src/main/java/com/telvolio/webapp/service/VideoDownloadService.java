/*
 * Downloads one file per start into the external cache dir, or the internal cache dir when
 * external storage is unavailable, and hands the download a callback that stops this start.
 * startDownload passes the URL and an optional file name as extras.
 */
package com.telvolio.webapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.telvolio.webapp.utils.AppUtils;
import com.telvolio.webapp.utils.DownloadUtils;

import java.io.File;

/** Saves the ad video in the external cache dir (where old_name files are removed) and stores pref "advName". */
public class VideoDownloadService extends Service {

    public static void startDownload(Context context, String url, String name) {
        Intent intent = new Intent(context, VideoDownloadService.class);
        intent.putExtra("url", url);
        intent.putExtra("name", name);
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String url = intent == null ? null : intent.getStringExtra("url");
        // Without a URL there is nothing to fetch, so this start is stopped at once.
        if (TextUtils.isEmpty(url)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String name = intent.getStringExtra("name");
        if (TextUtils.isEmpty(name)) {
            // A missing name falls back to the URL's last path segment, e.g. ".../v/intro.mp4"
            // gives "intro.mp4"; when that is empty too, "ad_video.mp4" is used below.
            name = AppUtils.getFileName(url);
        }
        // getExternalCacheDir returns null when external storage is unavailable, hence the
        // internal fallback.
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        DownloadUtils.download(this, url, TextUtils.isEmpty(name) ? "ad_video.mp4" : name, dir.getAbsolutePath(),
                new Runnable() {
                    @Override
                    public void run() {
                        stopSelf(startId);
                    }
                });
        return START_NOT_STICKY;
    }
}
