/*
 * Sends the version the app already holds to the filter-list server on a background thread and
 * stores the answer only when it has a "list" key. The list is stored as its JSON text, and the
 * version stored with it is the server's "vno", or the sent version if the answer has none. Any
 * failure, such as an unreadable answer, leaves both prefs unchanged.
 */
package com.telvolio.webapp.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.utils.DownloadUtils;
import com.telvolio.webapp.utils.LogUtils;
import com.telvolio.webapp.utils.PrefUtils;

/** Fetches the IP filter list newer than extra "vno" and keeps it as prefs "filter_ip" and "filter_vno". */
public class UpdateFilterIpService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String vno = intent == null ? null : intent.getStringExtra("vno");
        // A missing intent or extra sends version "0", giving a query of "?vno=0".
        final String sent = vno == null ? "0" : vno;
        // Uri.encode escapes the version, so characters such as "&" or spaces cannot break the
        // query.
        final String url = AppConfig.getInstance(this).filterIpUrl + "?vno=" + Uri.encode(sent);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject o = new Gson().fromJson(DownloadUtils.fetch(url), JsonObject.class);
                    if (o.has("list")) {
                        PrefUtils.put(UpdateFilterIpService.this, "filter_ip", o.get("list").toString());
                        PrefUtils.put(UpdateFilterIpService.this, "filter_vno", o.has("vno") ? o.get("vno").getAsString() : sent);
                    }
                } catch (Exception e) {
                    LogUtils.error("filter list update failed: " + e);
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }
}
