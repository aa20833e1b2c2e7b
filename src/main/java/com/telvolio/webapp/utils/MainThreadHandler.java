package com.telvolio.webapp.utils;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {
    private static Handler handler;

    public static synchronized Handler getHandler() {
        // The handler is always bound to the main looper, whichever thread asks first.
        if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** Runs r now when on the UI thread, else posts it there. */
    public static void run(Runnable r) {
        // On the UI thread r runs before this returns; from other threads it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            getHandler().post(r);
        }
    }
}
