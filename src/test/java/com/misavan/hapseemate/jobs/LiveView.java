package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;
import android.widget.TextView;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.RealAC;
import com.misavan.own.app.OWN;
import com.misavan.own.md.old.UserInfo;
import com.p2p.pppp_api.StandInCamera;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowTextureView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** From the start to a camera's live view (RealAC): a signed-in account whose camera is on the server and answers. */
public abstract class LiveView {
    StandInCamera camera;
    /** The live view's controller (its lifecycle as the system drives it). */
    ActivityController<Activity> screen;
    final SurfaceTexture texture = new SurfaceTexture(0);
    /** What reached the H.264 decoder of the video views, frame by frame. */
    final List<byte[]> decoded = new CopyOnWriteArrayList<>();

    /** The app process ends with each test (its statics would outlive it under Robolectric). */
    @After
    public void endProcess() {
        Launcher.closeAll();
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
                for (int id : new int[]{R.id.acRealTexture, R.id.glPlayback}) {
                    TextureView view = activity.findViewById(id);
                    if (view != null) view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 160, 96);
                }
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
        screen = Launcher.open(shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(RealAC.class, screen.get().getClass());
        return screen.get();
    }

    /** Live video is on screen: the size reply came back and frames are decoding. */
    Activity watching() {
        Activity live = openLive();
        Launcher.waitFor(() -> live.findViewById(R.id.ll_live_fs).isClickable());
        return live;
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen `from` just started comes to the front as the system brings it: `from` pauses, the new one shows, `from` stops. */
    static ActivityController<Activity> forward(ActivityController<Activity> from) {
        Intent intent = shadowOf(from.get().getApplication()).getNextStartedActivity();
        from.pause();
        ActivityController<Activity> to = Launcher.open(intent);
        from.stop();
        return to;
    }

    /** `top` finished: its result goes back to `from`, which comes to the front again. */
    static void back(ActivityController<Activity> top, ActivityController<Activity> from) {
        assertTrue(top.get().isFinishing());
        top.pause();
        shadowOf(from.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(), shadowOf(top.get()).getResultIntent());
        from.restart().resume();
        top.stop().destroy();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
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

    /** The GPU's read-back of a drawn TextureView, which Robolectric lacks: the picture of the view. */
    @Implements(TextureView.class)
    public static class DrawnTexture extends ShadowTextureView {
        @Implementation
        protected Bitmap getBitmap() {
            return Bitmap.createBitmap(160, 96, Bitmap.Config.ARGB_8888);
        }
    }
}
