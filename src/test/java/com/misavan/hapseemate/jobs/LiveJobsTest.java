/*
 * Opens a camera's live view through LiveView's openLive or watching, taps its buttons and checks
 * the effects on both ends. The checks cover the commands and state the StandInCamera recorded,
 * the buffers that reached the decoder list, audio written to ShadowAudioTrack, files under
 * ViewUtil's per-camera paths, toasts, dialogs and prefs. Every check that depends on background
 * work polls through Launcher.waitFor instead of asserting at once. Saved collects the SaveResult
 * events that a snapshot or a recording posts on the default EventBus.
 */
package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.own.app.Opera;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.ViewUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs E1-E8: from the camera list into the live view and its tools, against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest extends LiveView {
    /** E1: live start (cmd 1), the size reply (2) starts reading, and the camera's H.264 frames reach the view's decoder. */
    @Test
    public void watchLive() {
        Activity live = openLive();
        // Five buffers are awaited so the decoder has clearly started. The first buffer must then
        // carry 0x67 at index 4.
        Launcher.waitFor(() -> decoded.size() >= 5);
        assertEquals(0x67, decoded.get(0)[4]);
        Launcher.waitFor(() -> live.findViewById(R.id.ll_live_fs).isClickable()); // the size callback opened full screen
        assertTrue(camera.received.contains(1));
        tap(live, R.id.ll_live_fs);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, live.getRequestedOrientation());
        // Robolectric does not rotate on a requested orientation, so the landscape qualifier and
        // the configuration change are applied by hand before the title is checked as hidden.
        RuntimeEnvironment.setQualifiers("+land");
        screen.configurationChange();
        assertEquals(View.GONE, live.findViewById(R.id.acRealTitle).getVisibility());
        // Frames are counted after the rotation, and more than three new ones must arrive, so the
        // stream has to keep going through the configuration change.
        int frames = decoded.size();
        Launcher.waitFor(() -> decoded.size() > frames + 3); // still playing
    }

    /** E2: HD stops the stream (cmd 3) and starts it again with quality 1 (cmd 1, from 2); the choice is kept in prefs. */
    @Test
    public void switchQuality() {
        Activity live = watching();
        tap(live, R.id.ll_quality);
        tap(live, R.id.tv_hd);
        // liveQuality is the quality the camera saw when the stream restarted, so this wait covers
        // both the stop and the restart. The choice is stored per camera under the did plus
        // "_quality".
        Launcher.waitFor(() -> camera.liveQuality == 1);
        assertTrue(camera.received.contains(3));
        assertEquals(1, Prefs.getInt2(camera.did + "_quality", 0));
    }

    /** E3: listen sends cmd 4, the camera's audio reaches the speaker; off sends cmd 5. */
    @Test
    public void listen() {
        List<byte[]> played = new CopyOnWriteArrayList<>();
        // The listener records every buffer written to any AudioTrack, so a non-empty list means
        // camera audio was played. It is added before the live view opens so no early audio is
        // missed.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
        Activity live = watching();
        tap(live, R.id.ll_listener);
        Launcher.waitFor(() -> camera.received.contains(4) && !played.isEmpty());
        tap(live, R.id.ll_listener);
        Launcher.waitFor(() -> camera.received.contains(5));
    }

    /** E4: talk sends cmd 6 and the microphone's audio to the camera; off sends cmd 7. */
    @Test
    public void talk() {
        // The permission is granted before the view opens because this test needs microphone audio
        // to reach the camera, seen as talkBytes above zero.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity live = watching();
        tap(live, R.id.ll_speak);
        Launcher.waitFor(() -> camera.received.contains(6) && camera.talkBytes > 0);
        tap(live, R.id.ll_speak);
        Launcher.waitFor(() -> camera.received.contains(7));
    }

    /** E5: the arrows send PTZ commands (4097) with the direction; left is 6 unmirrored. */
    @Test
    public void panTilt() {
        Activity live = watching();
        tap(live, R.id.iv_ptz_left);
        // Each direction is awaited on lastPtz in turn, so each tap must send its own value; up
        // sends 2.
        Launcher.waitFor(() -> camera.lastPtz == 6);
        tap(live, R.id.iv_ptz_up);
        Launcher.waitFor(() -> camera.lastPtz == 2);
    }

    /** E6: a snapshot of the drawn frame is saved as PNG under ViewUtil's storage path. */
    @Test
    @Config(shadows = DrawnTexture.class)
    public void snapshot() throws Exception {
        // Saved registers before any tap so the SaveResult from the snapshot cannot be missed. A
        // snapshot reports page 0.
        Saved saved = new Saved();
        Activity live = watching();
        TextureView view = live.findViewById(R.id.acRealTexture);
        // Calling the listener by hand marks a frame as drawn, which the snapshot needs. With
        // DrawnTexture shadowing the view, getBitmap then returns a 160 by 96 picture.
        view.getSurfaceTextureListener().onSurfaceTextureUpdated(texture); // a decoded frame was drawn
        tap(live, R.id.acRealSnapshotLayout);
        Launcher.waitFor(() -> live.getString(R.string.live_snapshoot_yes).equals(ShadowToast.getTextOfLatestToast()));
        // The storage directory belongs to this camera's did and must hold exactly one file. Its
        // first four bytes must be the PNG signature.
        File[] files = new File(ViewUtil.getStoragePath(live, camera.did)).listFiles();
        assertEquals(1, files.length);
        byte[] head = Arrays.copyOf(Files.readAllBytes(files[0].toPath()), 4);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        assertEquals(List.of(0), saved.pages);
    }

    /** E7: record starts the MP4 writer on the live frames; stop closes the file, an MP4 of them, and reports SaveResult. */
    @Test
    public void recordLive() throws Exception {
        Saved saved = new Saved();
        Activity live = watching();
        tap(live, R.id.ll_recode);
        File dir = new File(ViewUtil.getRecordPath(live, camera.did));
        // Any entry appearing in the record directory shows that recording started. dir.list()
        // returns null until the directory exists, hence the null check.
        Launcher.waitFor(() -> dir.list() != null && dir.list().length > 0);
        int from = decoded.size();
        // Twenty-five more decoded frames are awaited so the file holds enough samples; at least
        // 10 are checked below.
        Launcher.waitFor(() -> decoded.size() >= from + 25);
        tap(live, R.id.ll_recode);
        Launcher.waitFor(() -> live.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        Launcher.waitFor(() -> dir.list().length == 1); // the raw stream beside the file is muxed and removed
        File video = dir.listFiles()[0];
        assertTrue(video.getName().endsWith(".mp4"));
        // MovieCreator parses the finished file. Its first track must be a video track with avc1
        // sample entries, which means H.264 in MP4.
        Track track = MovieCreator.build(video.getPath()).getTracks().get(0);
        assertEquals("vide", track.getHandler());
        assertEquals("avc1", track.getSampleEntries().get(0).getType());
        assertTrue(track.getSamples().size() >= 10);
        // MP4 numbers sync samples from 1, so a first entry of 1 means the very first sample is a
        // sync frame.
        assertEquals(1, track.getSyncSamples()[0]); // written from an I-frame on
        // A recording reports page 1 where a snapshot reports page 0, so the two results can be
        // told apart.
        assertEquals(List.of(1), saved.pages);
    }

    /** E8: the light button sends 39209 with the new state; the camera's 39216 answer shows it. */
    @Test
    public void cameraLight() {
        Activity live = watching();
        // The LED button is not necessarily shown when watching returns, so the test waits for it
        // before tapping.
        Launcher.waitFor(() -> live.findViewById(R.id.acRealLED).isShown());
        tap(live, R.id.acRealLED);
        Launcher.waitFor(() -> camera.ledOn);
        // The tag turns "1" only after the camera's answer, so this checks the reply path and not
        // just the command that was sent.
        Launcher.waitFor(() -> "1".equals(live.findViewById(R.id.acRealLED).getTag()));
        tap(live, R.id.acRealLED);
        Launcher.waitFor(() -> !camera.ledOn);
    }

    /** E4/E6 branches: a snapshot before any frame was drawn fails; the camera refuses to talk (6 answers negative): a dialog, talk off. */
    @Test
    public void noPictureAndRefusedTalk() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity live = watching();
        // onSurfaceTextureUpdated is never called in this test, so no frame counts as drawn and
        // the live_snapshoot_no toast is expected.
        tap(live, R.id.acRealSnapshotLayout);
        Launcher.waitFor(() -> live.getString(R.string.live_snapshoot_no).equals(ShadowToast.getTextOfLatestToast()));
        // Adding 6 to refuse makes the camera answer the talk command negatively.
        camera.refuse.add(6);
        tap(live, R.id.ll_speak);
        Launcher.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.tv_mesg);
        assertEquals(live.getString(R.string.live_speak_failed), message.getText().toString());
        // A tv_speak tag of "1" is what this test takes as talk being off after the failure.
        assertEquals("1", live.findViewById(R.id.tv_speak).getTag().toString());
    }

    /** Takes the app's SaveResult events (what the Save tab reloads on). */
    public static class Saved {
        /**
         * The list is a CopyOnWriteArrayList because events may be delivered on another thread
         * while the test thread reads them.
         */
        final List<Integer> pages = new CopyOnWriteArrayList<>();

        Saved() {
            // Because registration happens in the constructor, only results posted after the
            // object is made are collected.
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void on(Opera.SaveResult result) {
            pages.add(result.getPage());
        }
    }
}
