/*
 * Drives a MediaPlayer that draws onto this view's SurfaceTexture. A player is opened only once
 * both a URL and a surface exist, so whichever of setUrl and onSurfaceTextureAvailable comes last
 * starts it. Preparation is asynchronous: start does nothing until onPrepared sets prepared. While
 * the video plays, the ticker reports the seconds left once a second. Losing the surface, an error
 * or stop releases the player.
 */
package com.telvolio.webapp.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/** Plays one video file or URL on a TextureView, reporting to a VideoListener. */
public class TexureviewVideo extends TextureView implements TextureView.SurfaceTextureListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private MediaPlayer player;
    /**
     * Set only in onPrepared; every call that needs a prepared player checks it.
     */
    private boolean prepared;
    private String url;
    private VideoListener listener;
    private SurfaceTexture texture;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                if (listener != null) {
                    // Seconds left are rounded up: a 10000 ms duration at position 8500 ms gives
                    // (1500 + 999) / 1000 = 2.
                    listener.onProgress((player.getDuration() - player.getCurrentPosition() + 999) / 1000);
                }
                // The ticker reposts itself and stops once playback stops.
                postDelayed(this, 1000);
            }
        }
    };

    public TexureviewVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setUrl(String path) {
        url = path;
        if (texture != null) {
            open();
        }
    }

    public void setListener(VideoListener listener) {
        this.listener = listener;
    }

    private void open() {
        // Any earlier player is released first, so a new URL replaces the old stream.
        release();
        if (url == null) {
            return;
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(url);
        } catch (Exception e) {
            release();
            if (listener != null) {
                listener.initError();
            }
            return;
        }
        player.setSurface(new Surface(texture));
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.prepareAsync();
    }

    public void start() {
        if (player != null && prepared) {
            player.start();
            // Removing before posting keeps a single ticker running after repeated starts.
            removeCallbacks(ticker);
            post(ticker);
        }
    }

    public void pause() {
        removeCallbacks(ticker);
        if (isPlaying()) {
            player.pause();
        }
    }

    public void stop() {
        removeCallbacks(ticker);
        if (player != null && prepared) {
            player.stop();
        }
        release();
    }

    public boolean isPlaying() {
        // The prepared check keeps isPlaying from being called on a player that is not yet
        // prepared.
        return player != null && prepared && player.isPlaying();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (listener != null) {
            listener.onPrepared(mp);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        removeCallbacks(ticker);
        if (listener != null) {
            // A final 0 is sent because the ticker stops before it reports zero.
            listener.onProgress(0);
            listener.onCompletion(mp);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        removeCallbacks(ticker);
        if (listener != null) {
            listener.onError(mp, what, extra);
        }
        release();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        texture = surface;
        open();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        removeCallbacks(ticker);
        release();
        // With the texture cleared, a later setUrl waits for the next surface.
        texture = null;
        // Returning true lets the TextureView release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
