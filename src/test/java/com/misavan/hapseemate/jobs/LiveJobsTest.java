package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;

import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.RealAC;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.misavan.own.app.OWN;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.old.UserInfo;
import com.p2p.pppp_api.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
    StandInCamera camera;
    final SurfaceTexture texture = new SurfaceTexture(0);
    final List<byte[]> decoded = new CopyOnWriteArrayList<>();

    /** The app process ends with each test (its statics would outlive it under Robolectric). */
    @After
    public void endProcess() {
        IpCamManager.getInstance().unInitAll();
        IpCamManager.getInstance().unInitsdk();
        OWN.own().getCameras().clear();
        OWN.own().setCamera(null);
    }

    /** Signs in with a camera on the account, starts the app and taps the camera's row: the live view. */
    Activity openLive() {
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            decoded.add(b);
        }));
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Created() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle state) {
                // the window gives a drawn TextureView its surface; Robolectric draws none
                TextureView view = activity.findViewById(R.id.acRealTexture);
                if (view != null) view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 160, 96);
            }
        });
        String did = "MATE-" + (100000 + (int) (Math.random() * 800000)) + "-LIVE" + (char) ('A' + (int) (Math.random() * 26));
        camera = StandInCamera.register(did, "pw4567");
        String account = Backend.newAccount("abc12345");
        UserInfo user = Backend.signIn(account, "abc12345");
        Backend.addCamera(user.token, did, "pw4567", "Door");
        Activity main = Launcher.start();
        Launcher.waitFor(() -> OWN.own().getHost(did) != null && OWN.own().getHost(did).online == 2);
        Launcher.waitFor(() -> main.findViewById(R.id.rl_index_content) != null);
        main.findViewById(R.id.rl_index_content).performClick();
        Activity live = Launcher.next(main);
        assertEquals(RealAC.class, live.getClass());
        return live;
    }

    /** E1: live start (cmd 1), the size reply (2) starts reading, and the camera's H.264 frames reach the view's decoder. */
    @Test
    public void watchLive() {
        Activity live = openLive();
        Launcher.waitFor(() -> decoded.size() >= 5);
        assertEquals(0x67, decoded.get(0)[4]);
        Launcher.waitFor(() -> live.findViewById(R.id.ll_live_fs).isClickable()); // the size callback opened full screen
        assertTrue(camera.received.contains(1));
    }

    /** Live video is on screen: the size reply came back and frames are decoding. */
    Activity watching() {
        Activity live = openLive();
        Launcher.waitFor(() -> live.findViewById(R.id.ll_live_fs).isClickable());
        return live;
    }

    void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** E2: SD stops the stream (cmd 3) and starts it again with quality 2 (cmd 1); the choice is kept in prefs. */
    @Test
    public void switchQuality() {
        Activity live = watching();
        tap(live, R.id.ll_quality);
        tap(live, R.id.tv_hd);
        Launcher.waitFor(() -> camera.liveQuality == 1);
        assertTrue(camera.received.contains(3));
        assertEquals(1, Prefs.getInt2(camera.did + "_quality", 0));
    }

    /** E3: listen sends cmd 4, the camera's audio reaches the speaker; off sends cmd 5. */
    @Test
    public void listen() {
        List<byte[]> played = new CopyOnWriteArrayList<>();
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
        Launcher.waitFor(() -> camera.lastPtz == 6);
        tap(live, R.id.iv_ptz_up);
        Launcher.waitFor(() -> camera.lastPtz == 2);
    }

    /** E6: a snapshot of the drawn frame is saved as PNG under ViewUtil's storage path. */
    @Test
    @Config(shadows = DrawnTexture.class)
    public void snapshot() throws Exception {
        Activity live = watching();
        TextureView view = live.findViewById(R.id.acRealTexture);
        view.getSurfaceTextureListener().onSurfaceTextureUpdated(texture); // a decoded frame was drawn
        tap(live, R.id.acRealSnapshotLayout);
        Launcher.waitFor(() -> live.getString(R.string.live_snapshoot_yes).equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = new File(ViewUtil.getStoragePath(live, camera.did)).listFiles();
        assertEquals(1, saved.length);
        byte[] head = Arrays.copyOf(Files.readAllBytes(saved[0].toPath()), 4);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    /** E7: record starts the MP4 writer on the live frames; stop closes the file and reports SaveResult. */
    @Test
    public void recordLive() {
        Activity live = watching();
        tap(live, R.id.ll_recode);
        File dir = new File(ViewUtil.getRecordPath(live, camera.did));
        Launcher.waitFor(() -> dir.list() != null && dir.list().length == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        tap(live, R.id.ll_recode);
        Launcher.waitFor(() -> live.getString(R.string.save_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dir.listFiles()[0].getName().endsWith(".mp4") && dir.listFiles()[0].length() > 0);
    }

    /** E8: the light button sends 39209 with the new state; the camera's 39216 answer shows it. */
    @Test
    public void cameraLight() {
        Activity live = watching();
        Launcher.waitFor(() -> live.findViewById(R.id.acRealLED).isShown());
        tap(live, R.id.acRealLED);
        Launcher.waitFor(() -> camera.ledOn);
        Launcher.waitFor(() -> "1".equals(live.findViewById(R.id.acRealLED).getTag()));
        tap(live, R.id.acRealLED);
        Launcher.waitFor(() -> !camera.ledOn);
    }

    /** The GPU's read-back of a drawn TextureView, which Robolectric lacks: the picture of the view. */
    @Implements(TextureView.class)
    public static class DrawnTexture extends ShadowTextureView {
        @Implementation
        protected Bitmap getBitmap() {
            return Bitmap.createBitmap(160, 96, Bitmap.Config.ARGB_8888);
        }
    }

    abstract static class Created implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity a, Bundle b) {
        }

        public void onActivityStarted(Activity a) {
        }

        public void onActivityResumed(Activity a) {
        }

        public void onActivityPaused(Activity a) {
        }

        public void onActivityStopped(Activity a) {
        }

        public void onActivitySaveInstanceState(Activity a, Bundle b) {
        }

        public void onActivityDestroyed(Activity a) {
        }
    }
}
