package com.telvolio.webapp.browser;

import android.app.Activity;
import android.content.Intent;

/** Starts an activity for a result; the host hands the result back through onActivityResult. */
public class ActivityResult {
    /**
     * The host must forward results with this code to onActivityResult, or the listener is never
     * called.
     */
    private static final int REQUEST_CODE = 3571;
    private final Activity activity;
    private ActivityResultListener listener;

    public ActivityResult(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only one request can be pending, and a new start replaces the previous listener.
     */
    public void start(Intent intent, ActivityResultListener l) {
        listener = l;
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (RuntimeException e) {
            // If no activity can handle the intent, the listener is told RESULT_CANCELED right
            // away.
            onActivityResult(REQUEST_CODE, Activity.RESULT_CANCELED, null);
        }
    }

    /** Delivers the result to the pending listener when the request is ours. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        ActivityResultListener l = listener;
        // The listener is cleared before it runs, so a listener that calls start again keeps its
        // new listener.
        listener = null;
        l.run(resultCode, data);
    }

    public interface ActivityResultListener {
        void run(int resultCode, Intent data);
    }
}
