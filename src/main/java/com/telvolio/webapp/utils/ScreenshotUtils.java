/*
 * Starts and stops watching the external image store through a ContentObserver.
 */
package com.telvolio.webapp.utils;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.provider.MediaStore;

public class ScreenshotUtils {
    /** Watches the image store, where new screenshots appear. */
    public static void register(ContentResolver resolver, ContentObserver observer) {
        // notifyForDescendants set to true also reports changes to single image rows under this
        // URI.
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
    }

    public static void unregister(ContentResolver resolver, ContentObserver observer) {
        // Either null argument makes this a no-op.
        if (resolver != null && observer != null) {
            resolver.unregisterContentObserver(observer);
        }
    }
}
