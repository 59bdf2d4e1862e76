package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;

import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.RealAC;
import com.misavan.own.app.OWN;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.old.UserInfo;
import com.p2p.pppp_api.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LiveJobsTest {
    StandInCamera camera;

    /** Signs in with a camera on the account, starts the app and taps the camera's row: the live view. */
    Activity openLive() {
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Created() {
            @Override
            public void onActivityPostCreated(Activity activity, Bundle state) {
                // the window gives a drawn TextureView its surface; Robolectric draws none
                TextureView view = activity.findViewById(R.id.acRealTexture);
                if (view != null) view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 96);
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
        List<byte[]> decoded = new CopyOnWriteArrayList<>();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(100000, 100000, (in, out) -> {
            byte[] b = new byte[in.remaining()];
            in.get(b);
            decoded.add(b);
        }));
        Activity live = openLive();
        Launcher.waitFor(() -> decoded.size() >= 5);
        assertEquals(0x67, decoded.get(0)[4]);
        Launcher.waitFor(() -> live.findViewById(R.id.ll_live_fs).isClickable()); // the size callback opened full screen
        assertTrue(camera.received.contains(1));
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
