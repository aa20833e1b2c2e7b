package com.telvolio.webapp.video;

import android.media.MediaPlayer;

public interface VideoListener {
    void onPrepared(MediaPlayer mp);

    void onCompletion(MediaPlayer mp);

    void onError(MediaPlayer mp, int what, int extra);

    /** Seconds of video left, counting down to 0 at the end. */
    void onProgress(int progress);

    /**
     * Called when the data source cannot be set; no player remains afterwards.
     */
    void initError();
}
