/*
 * Shows one progress notification under a fixed id on a low-importance channel and updates it in
 * place. show must be called first, because it builds the builder that update and showFinished
 * reuse; before then, both do nothing. Each call re-posts under the same id and so replaces the
 * earlier notification.
 */
package com.telvolio.webapp.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {
    private static final String CHANNEL = "download";
    private final Context context;
    private final int id;
    private final NotificationManager manager;
    private NotificationCompat.Builder builder;

    public NotificationHelper(Context context, int id) {
        this.context = context;
        this.id = id;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on. Creating a channel whose id already
        // exists adds no duplicate, so several helpers can be constructed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "下载", NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void show(PendingIntent intent, int icon, String ticker, String title, String text,
                     boolean sound, boolean vibrate, boolean autoCancel, int progress) {
        // Progress here is out of 100. setOnlyAlertOnce limits sound and vibration to the first
        // post, so later updates stay silent.
        builder = new NotificationCompat.Builder(context, CHANNEL)
                .setContentIntent(intent).setSmallIcon(icon).setTicker(ticker)
                .setContentTitle(title).setContentText(text)
                .setDefaults((sound ? Notification.DEFAULT_SOUND : 0) | (vibrate ? Notification.DEFAULT_VIBRATE : 0))
                .setAutoCancel(autoCancel).setOnlyAlertOnce(true)
                .setProgress(100, progress, false);
        manager.notify(id, builder.build());
    }

    public void update(int max, int progress, boolean indeterminate) {
        if (builder != null) {
            builder.setProgress(max, progress, indeterminate);
            manager.notify(id, builder.build());
        }
    }

    public void showFinished(String text) {
        if (builder != null) {
            // setProgress(0, 0, false) removes the bar, and autoCancel lets a tap dismiss the
            // finished notification.
            builder.setContentText(text).setProgress(0, 0, false).setAutoCancel(true);
            manager.notify(id, builder.build());
        }
    }
}
