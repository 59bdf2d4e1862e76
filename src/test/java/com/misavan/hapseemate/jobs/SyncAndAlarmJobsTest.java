/*
 * Tests the camera list and what rests on it: syncing with the server at start and on
 * pull-to-refresh, carrying over an older database, alarms stored as LitePal rows, push mappings,
 * and opening live view from notifications and launch extras. start() creates and signs in a new
 * account, adds its cameras on the test Backend, launches MainAC, and waits until the app's camera
 * list holds them. Checks compare listed(), the in-memory list in its order, and deviceRows(), the
 * stored Device rows as did/key, with what the server holds. user is static and set by start, so a
 * test that calls Backend afterwards uses that account's token.
 */
package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.RealLive00Activity;
import com.misavan.hapseemate.ac.MainAC;
import com.misavan.hapseemate.ac.RealAC;
import com.misavan.hapseemate.baidu.PushRecevice;
import com.misavan.own.app.App;
import com.misavan.own.app.OWN;
import com.misavan.own.box.Prefs;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.db.Mapping;
import com.misavan.own.md.db.P2P;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.old.UserInfo;
import com.misavan.own.net2.AesCipher;
import com.p2p.pppp_api.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The camera list and what rests on it: server sync, old data, alarms and push (jobs C1, C2, I1-I3). */
@RunWith(RobolectricTestRunner.class)
public class SyncAndAlarmJobsTest {
    /**
     * Set by start(), or directly in the old-database test, and then used for Backend calls that
     * need the account's token.
     */
    private static UserInfo user;

    @After
    public void endProcess() {
        // Ends the app's process after each test, so the next test starts it fresh.
        Launcher.endProcess();
    }

    static String did() {
        // The random middle makes every test's cameras new to the server.
        return "AIOT-" + UUID.randomUUID().toString().substring(0, 6).toUpperCase() + "-ABCDE";
    }

    /** Signs in a new account that owns the cameras (did, password pairs) and starts the app; returns once the list shows them. */
    static MainAC start(String... cameras) {
        String account = Backend.newAccount("abc12345");
        user = Backend.signIn(account, "abc12345");
        // cameras alternates did and password; i takes 0, 2, 4, so names run Cam0, Cam2, and an
        // odd count runs past the array.
        for (int i = 0; i < cameras.length; i += 2) {
            Backend.addCamera(user.token, cameras[i], cameras[i + 1], "Cam" + i);
        }
        MainAC main = (MainAC) Launcher.start();
        List<String> dids = new ArrayList<>();
        for (int i = 0; i < cameras.length; i += 2) dids.add(cameras[i]);
        // containsAll lets the list also hold cameras that are only local, as in
        // listRulesServerPasswordWinsLocalOnlyCamerasStay.
        Launcher.waitFor(() -> listed().containsAll(dids));
        return main;
    }

    /** Pulls the camera list down until it refreshes. */
    private static void pull(MainAC main) {
        View frame = main.findViewById(R.id.fmCameraOld);
        long t = SystemClock.uptimeMillis();
        // A drag from y 10 through 100 to 900 at x 50 within 200 ms, long enough to trigger the
        // list's pull-to-refresh.
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 900, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 900, 0));
    }

    /** The cameras of the list, in its order. */
    private static List<String> listed() {
        List<String> dids = new ArrayList<>();
        // The loop walks a copy, so changes to the live list during the walk do not disturb it.
        for (CameraMate c : new ArrayList<>(OWN.own().getCameras())) dids.add(c.did);
        return dids;
    }

    private static List<String> deviceRows() {
        List<String> dids = new ArrayList<>();
        // Each row reads as did/key, for example a kept camera stored with password "pw1" gives
        // did + "/pw1".
        for (Device d : LitePal.findAll(Device.class)) dids.add(d.getDevice() + "/" + d.getKey());
        return dids;
    }

    @Test
    public void camerasComeFromTheServerAndRemovedOnesAreDropped() {
        String kept = did(), removed = did();
        MainAC main = start(kept, "pw1", removed, "pw2");
        // Both server cameras are stored as Device rows with their passwords, in the server's
        // order.
        assertEquals(List.of(kept + "/pw1", removed + "/pw2"), deviceRows());
        assertEquals(2, ((RecyclerView) main.findViewById(R.id.fmCameraRecycler)).getAdapter().getItemCount());

        // The camera is removed on the server only; the pull must drop it from the list, from the
        // Device rows and from the adapter.
        Backend.deleteCamera(user.token, removed);
        pull(main);
        Launcher.waitFor(() -> listed().equals(List.of(kept)));
        assertEquals(List.of(kept + "/pw1"), deviceRows());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.fmCameraRecycler)).getAdapter().getItemCount());
    }

    @Test
    public void theOldVersionsCamerasAreCarriedOverAtAppStart() {
        Application app = RuntimeEnvironment.getApplication();
        // An old database file is built by hand, with its own device table and one camera row, at
        // version 1.
        File file = app.getDatabasePath("siteEnforcementRecorder.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("create table device (d_id integer primary key, d_dev_type text, d_devid text, d_name text, d_pwd text, d_userid integer)");
        String did = did();
        old.execSQL("insert into device values (?, ?, ?, ?, ?, ?)", new Object[]{1, "03", did, "Hall", "k1", 7});
        old.setVersion(1);
        old.close();
        // This flag is set before onCreate so that startup takes the path that carries the old
        // cameras over.
        Prefs.putString("isfirstopenhost", "1");

        ((App) app).onCreate();

        List<Device> rows = LitePal.findAll(Device.class);
        assertEquals(1, rows.size());
        assertEquals(did, rows.get(0).getDevice());
        assertEquals("Hall", rows.get(0).getName());
        assertEquals("k1", rows.get(0).getKey());
        assertEquals("03", rows.get(0).getType());

        // the first start after the upgrade lists the old camera and binds it to the signed-in account
        StandInCamera.register(did, "k1");
        user = Backend.signIn(Backend.newAccount("abc12345"), "abc12345");
        Launcher.start();
        // The server's list for the account holds the did encrypted with
        // AesCipher.encryptSecondary once the app has bound the camera.
        Launcher.waitFor(() -> Backend.cameras(user).contains(AesCipher.encryptSecondary(did)));
        // The wait is for the host to be listed with an id other than 99999999.
        Launcher.waitFor(() -> OWN.own().getHost(did) != null && OWN.own().getHost(did).id != 99999999);
    }

    @Test
    public void anAlarmNotificationOpensThatCamerasLiveView() {
        String did = did();
        start(did, "pw1");
        Application app = RuntimeEnvironment.getApplication();
        // The payload names a known camera, so onMessage posts a notification whose tap leads to
        // live view.
        new PushRecevice().onMessage(app, "{\"did\":\"" + did + "\",\"message\":\"motion 100%\",\"mesg_type\":\"0\",\"devType\":\"03\","
                + "\"devName\":\"Door\",\"sound\":\"x\"}", null);
        Notification tapped = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Following the notification's saved intent must land on RealAC with the did and pushflag
        // set.
        Activity live = Launcher.follow(shadowOf(tapped.contentIntent).getSavedIntent());
        assertEquals(RealAC.class, live.getClass());
        assertEquals(did, live.getIntent().getStringExtra("did"));
        assertTrue(live.getIntent().getBooleanExtra("pushflag", false));
        // the push landing page: an unknown camera opens the main screen; a known one, once its view is left, its view
        assertEquals(MainAC.class, Launcher.follow(new Intent(app, RealLive00Activity.class).putExtra("did", did())).getClass());
        OWN.own().setCamera(null); // what RealAC.onStop does
        assertEquals(RealAC.class, Launcher.follow(new Intent(app, RealLive00Activity.class).putExtra("did", did)).getClass());        // tapped when the app is not running: the camera is known from the stored list
        // With the process ended, the landing page still finds the camera from the stored list.
        Launcher.endProcess();
        assertEquals(RealAC.class, Launcher.follow(new Intent(app, RealLive00Activity.class).putExtra("did", did)).getClass());
    }

    @Test
    public void pushMappingsFollowTheCameraList() {
        String kept = did(), removed = did();
        Application app = RuntimeEnvironment.getApplication();
        // Phone-state permissions and a device id are in place before start and before onBind.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        MainAC main = start(kept, "pw1", removed, "pw2");
        // Binding with channel details has to create one Mapping row for each listed camera.
        new PushRecevice().onBind(app, 0, "app", "u1", "c1", "r1");
        Launcher.waitFor(() -> Mapping.onDeviceList(kept).size() == 1 && Mapping.onDeviceList(removed).size() == 1);

        Backend.deleteCamera(user.token, removed);
        pull(main);
        // After the pull, no Mapping row is left for the removed camera, while the kept one keeps
        // its row.
        Launcher.waitFor(() -> LitePal.where("device = ?", removed).find(Mapping.class).isEmpty());
        assertEquals(1, Mapping.onDeviceList(kept).size());
    }

    @Test
    public void cameraAlarmsListInMessagesAndCanBeDeleted() {
        String did = did();
        StandInCamera camera = StandInCamera.register(did, "pw1");
        MainAC main = start(did, "pw1");
        CameraMate mate = OWN.own().getHost(did);
        // Alarms are sent only once the camera is online, with online == 2.
        Launcher.waitFor(() -> mate.online == 2);
        camera.alarm();
        camera.alarm();
        Launcher.waitFor(() -> LitePal.findAll(P2P.class).size() == 2);
        MainJobsTest.click(main, R.id.mdBarNews);
        RecyclerView list = main.findViewById(R.id.fmNewsRecycler);
        assertEquals(2, list.getAdapter().getItemCount());

        // The action button enters selection mode; tapping row 0 selects it, and delete with its
        // confirm removes one row from storage and from the list.
        MainJobsTest.click(main, R.id.fmNewsAction);
        list.getChildAt(0).performClick();
        MainJobsTest.click(main, R.id.fmNewsDeleteLayout);
        MainJobsTest.click(ShadowDialog.getLatestDialog(), R.id.dlSureYes);
        Launcher.waitFor(() -> LitePal.findAll(P2P.class).size() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void listRulesServerPasswordWinsLocalOnlyCamerasStay() {
        String local = did(), bound = did();
        // A stored old list holds a local camera that the server does not know; issavedb marks it
        // as already saved.
        Prefs.putString("olddevlist", "[{\"did\":\"" + local + "\",\"pwd\":\"123\",\"name\":\"Local\"}]");
        Prefs.putString("issavedb", "true");
        MainAC main = start(bound, "pw1");
        // The local camera is listed first, before the server's camera.
        assertEquals(List.of(local, bound), listed());

        // Adding the same did again on the server with "pw2" must replace the password stored in
        // the Device row and in the host, so the server's password wins.
        Backend.addCamera(user.token, bound, "pw2", "Cam0");
        pull(main);
        Launcher.waitFor(() -> deviceRows().equals(List.of(bound + "/pw2")));
        assertEquals("pw2", OWN.own().getHost(bound).pw);

        Backend.deleteCamera(user.token, bound);
        pull(main);
        // Deleting the server camera leaves only the local one listed, and no Device row remains,
        // since local-only cameras are not stored there.
        Launcher.waitFor(() -> listed().equals(List.of(local)));
        assertEquals(List.of(), deviceRows());
    }

    @Test
    public void alarmRulesLocalSwitchAndDeletingAll() {
        String did = did();
        StandInCamera camera = StandInCamera.register(did, "pw1");
        MainAC main = start(did, "pw1");
        Launcher.waitFor(() -> OWN.own().getHost(did).online == 2);
        // With the local switch off, the camera's alarms are not stored.
        Prefs.putBoolean(did + "_local_switch", false);
        camera.alarm();
        // A fixed 1.5 s pause stands in for a wait, since nothing appears when an alarm is
        // dropped.
        long settled = System.currentTimeMillis() + 1500;
        Launcher.waitFor(() -> System.currentTimeMillis() > settled); // the alarm has reached the list screen
        assertTrue(LitePal.findAll(P2P.class).isEmpty());
        Prefs.putBoolean(did + "_local_switch", true);
        camera.alarm();
        Launcher.waitFor(() -> LitePal.findAll(P2P.class).size() == 1);

        MainJobsTest.click(main, R.id.mdBarNews);
        MainJobsTest.click(main, R.id.fmNewsAction);
        // Delete with nothing selected only shows the no-selection toast.
        MainJobsTest.click(main, R.id.fmNewsDeleteLayout);
        assertEquals(main.getString(R.string.album_no_select_news), ShadowToast.getTextOfLatestToast());
        // Selecting all, then delete and its confirm, must empty the P2P table.
        MainJobsTest.click(main, R.id.fmNewsAll);
        MainJobsTest.click(main, R.id.fmNewsDeleteLayout);
        MainJobsTest.click(ShadowDialog.getLatestDialog(), R.id.dlSureYes);
        Launcher.waitFor(() -> LitePal.findAll(P2P.class).isEmpty());
    }

    @Test
    public void pushPayloadRules() {
        String did = did();
        start(did, "pw1");
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // An "extra" JSON on the launch intent that names a known camera opens RealAC and hands
        // devName on.
        Activity live = Launcher.follow(new Intent(launcher).putExtra("extra", "{\"did\":\"" + did + "\",\"devName\":\"Door\"}"));
        assertEquals(RealAC.class, live.getClass());
        assertEquals("Door", live.getIntent().getStringExtra("devName"));
        OWN.own().setCamera(null); // what RealAC.onStop does
        // A "pushData" JSON naming an unknown camera falls back to the main screen.
        Activity unknown = Launcher.follow(new Intent(launcher).putExtra("pushData", "{\"did\":\"" + did() + "\"}"));
        assertEquals(MainAC.class, unknown.getClass());
    }
}
