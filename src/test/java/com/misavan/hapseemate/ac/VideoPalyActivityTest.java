/*
 * Fills SaveFM's shared video list with two paths and opens the player at position 1. Through the
 * VideoView shadow it checks that the second path was loaded and that playback was started.
 */
package com.misavan.hapseemate.ac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.fm.save.SaveFM;
import com.misavan.own.md.mate.VideoMate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** J2: the player plays the saved video at the row it is given under "postion". */
@RunWith(RobolectricTestRunner.class)
public class VideoPalyActivityTest {

    /**
     * The list lives on SaveFM's companion, so without clearing it, later tests would see these
     * entries.
     */
    @After
    public void tearDown() {
        SaveFM.Companion.getVideos().clear();
    }

    @Test
    public void playsTheVideoOfTheRow() {
        for (String path : new String[]{"/sdcard/AIOT-1/video/cam_1.mp4", "/sdcard/AIOT-1/video/cam_2.mp4"}) {
            VideoMate video = new VideoMate();
            video.path = path;
            SaveFM.Companion.getVideos().add(video);
        }
        // Index 1 is the second entry, cam_2.mp4.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPalyActivity.class).putExtra("postion", 1);
        VideoPalyActivity player = Robolectric.buildActivity(VideoPalyActivity.class, intent).setup().get();

        VideoView view = player.findViewById(R.id.acVideoPlayView);
        assertEquals("/sdcard/AIOT-1/video/cam_2.mp4", shadowOf(view).getVideoPath());
        // START only records that start() was called on the view; no decoding happens here.
        assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
    }
}
