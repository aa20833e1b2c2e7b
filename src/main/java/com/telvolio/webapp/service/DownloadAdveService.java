/*
 * Fetches the ad description once per start on a background thread, posts the result to
 * subscribers on the default EventBus, and then stops. load chooses the event: type 1 with usable
 * data caches the ad in prefs and posts it; every other type clears that cache, and only type 2
 * posts a third-party ad; anything else, including any failure, posts the default "adError".
 */
package com.telvolio.webapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.telvolio.webapp.config.AppConfig;
import com.telvolio.webapp.modes.AdveMode;
import com.telvolio.webapp.modes.EventBusMessage;
import com.telvolio.webapp.modes.Threeparty;
import com.telvolio.webapp.utils.DownloadUtils;
import com.telvolio.webapp.utils.LogUtils;
import com.telvolio.webapp.utils.PrefUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Fetches the ad JSON (adServerUrl; format in stubs/server/ad.json) and posts "bslAd" (own ad,
 * arg = "flag", also kept as pref "advObject"), "threeAd" (third-party ad) or "adError".
 */
public class DownloadAdveService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, DownloadAdveService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String url = AppConfig.getInstance(this).adServerUrl;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // load catches every exception, so each start posts exactly one message, even when
                // the fetch fails.
                EventBus.getDefault().post(load(url));
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private EventBusMessage load(String url) {
        EventBusMessage msg = new EventBusMessage();
        // Starts as "adError", so an exception, a missing "type" key or an ad without datas all
        // fall through to it.
        msg.event = "adError";
        try {
            Gson gson = new Gson();
            JsonObject root = gson.fromJson(DownloadUtils.fetch(url), JsonObject.class);
            int type = root.get("type").getAsInt();
            if (type == 1) {
                AdveMode ad = gson.fromJson(root.get("data"), AdveMode.class);
                if (ad != null && ad.getDatas() != null) {
                    // The ad is saved as Gson JSON under "advObject" before posting, so the cache
                    // is written whether or not anyone is subscribed.
                    PrefUtils.put(this, "advObject", gson.toJson(ad));
                    msg.event = "bslAd";
                    // A missing "flag" key gives arg 0; e.g. {"type":1,"flag":2,"data":{...}}
                    // posts "bslAd" with arg 2.
                    msg.arg = root.has("flag") ? root.get("flag").getAsInt() : 0;
                    msg.setObject(ad);
                }
            } else {
                // Any type other than 1 drops the cached ad first, so type 0 or 3 clears it and
                // still posts "adError".
                PrefUtils.remove(this, "advObject");
                Threeparty ad = type == 2 ? gson.fromJson(root.get("data"), Threeparty.class) : null;
                if (ad != null) {
                    msg.event = "threeAd";
                    msg.setObject(ad);
                }
            }
        } catch (Exception e) {
            LogUtils.error("ad load failed: " + e);
        }
        return msg;
    }
}
