/*
 * Full-screen video player whose layout is built in code: a black FrameLayout holding a VideoView,
 * with a title strip over its top edge. The "url" and "title" intent extras drive it. Playback
 * starts at once when a URL is given and pauses with the activity. On destroy it is stopped and
 * the shared GlobalState.playingVideoUrl is cleared.
 */
package com.jsyh.video;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.telvolio.webapp.global.GlobalState;

public class VideoActivity extends Activity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Missing extras are tolerated; a null url leaves the player empty and the title blank.
        String url = extras == null ? null : extras.getString("url");
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        TextView title = new TextView(this);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setPadding(24, 24, 24, 24);
        title.setText(extras == null ? null : extras.getString("title"));
        root.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        setContentView(root);
        videoView.setMediaController(new MediaController(this));
        // Nothing is loaded for a null or empty url, so the screen shows only the controller and
        // the title.
        if (!TextUtils.isEmpty(url)) {
            videoView.setVideoURI(Uri.parse(url));
            videoView.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    protected void onDestroy() {
        // Releases the player before the activity is torn down.
        videoView.stopPlayback();
        GlobalState.playingVideoUrl = null;
        super.onDestroy();
    }
}
