/*
 * Looks up one saved video by list index, plays it in a VideoView with standard media controls,
 * and stops playback when the screen is destroyed.
 */
package com.misavan.hapseemate.ac;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.fm.save.SaveFM;
import com.misavan.own.md.mate.VideoMate;

/**
 * Plays one saved video. SaveVideoView passes its row under "postion" (spelled so), an index into
 * SaveFM's video list.
 */
public class VideoPalyActivity extends AppCompatActivity {
    private VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_video_play);
        videoView = findViewById(R.id.acVideoPlayView);

        // The list is reloaded in the background, so the row may be gone by now.
        VideoMate video = SaveFM.getVideoBean(getIntent().getIntExtra("postion", 0));
        // A null result closes the screen before any player setup; with no extra, row 0 is looked
        // up.
        if (video == null) {
            finish();
            return;
        }
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(video.getPath());
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        // videoView is assigned before the early return in onCreate, so it is set here even then.
        videoView.stopPlayback();
        super.onDestroy();
    }
}
