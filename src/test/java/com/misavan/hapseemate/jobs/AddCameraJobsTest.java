/*
 * Drives the app from the camera list's "+" through each way of adding a camera, against a
 * StandInCamera registered with password "123", and checks the outcome on the server and in the
 * host list. Every screen is opened through tap, which appends it to chain. unwind then hands each
 * screen's result back to the screen that opened it, newest first, as a user returning through
 * them would. onHotspot makes the phone report the camera's own Wi-Fi. tearDown runs
 * CameraJobsTest.reset because the host list and SDK state outlive each test in this JVM.
 */
package com.misavan.hapseemate.jobs;

import static com.misavan.hapseemate.jobs.CameraJobsTest.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.old.HiWifiSearchResult;
import com.p2p.pppp_api.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

/** D3-D6: adding a camera from the "+" of the camera list, down to the account on the server. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraJobsTest {
    /**
     * Each test gets a camera with a fresh random id. The password "123" is what the add flows
     * type or expect back.
     */
    private final StandInCamera camera = CameraJobsTest.camera("123");
    /** The screens opened so far, each by the one before it. */
    private final List<Activity> chain = new ArrayList<>();

    @After
    public void tearDown() {
        // Clears the screens, the camera SDK and OWN's host list, which would otherwise carry over
        // into the next test.
        CameraJobsTest.reset();
    }

    /** Signed in to an empty account, opens the add screen from the camera list's "+". */
    private Activity addMode() {
        CameraJobsTest.account();
        // chain.get(0) is always the camera list. unwind never hands it a result because it has no
        // opener.
        chain.add(Launcher.start());
        return tap(chain.get(0), R.id.fmCameraAction);
    }

    /** Taps the view and returns the screen it opens. */
    private Activity tap(Activity from, int id) {
        from.findViewById(id).performClick();
        // performClick only asks for the start, so this waits until Robolectric has recorded a
        // started activity before SettingsJobsTest.next is asked for it.
        Launcher.waitFor(() -> shadowOf(from.getApplication()).peekNextStartedActivity() != null);
        Activity next = SettingsJobsTest.next(from).get();
        chain.add(next);
        return next;
    }

    /** Hands each screen's result to the screen that opened it, back to the camera list. */
    private void unwind() {
        // Walks down to i = 1, so every child's result reaches its parent before that parent's own
        // result is passed on. For list → add screen → LAN screen, the LAN result reaches the add
        // screen first, then the add screen's result reaches the list.
        for (int i = chain.size() - 1; i > 0; i--) {
            Activity child = chain.get(i);
            shadowOf(chain.get(i - 1)).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
    }

    /** The phone is on the camera's hotspot. */
    private void onHotspot() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The network is named "HAP-" followed by the camera's id. The hotspot tests below rely on
        // that name.
        shadowOf(info).setSSID("HAP-" + camera.did);
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The camera is on the account on the server and, once the screens hand back their results, online in the list. */
    private void assertBound() {
        // Waits for the camera on the server, a host in the list and a positive local id before
        // unwinding, so the results handed back meet a stored host.
        Launcher.waitFor(() -> CameraJobsTest.serverHas(camera.did, null) && host(camera.did) != null && host(camera.did).id > 0);
        unwind();
        CameraMate added = host(camera.did);
        assertNotEquals("-1", added.remoteId);
        Launcher.waitFor(() -> added.online == 2);
    }

    /** A camera of the account that was reset (password "123" again) is paired again: the app takes it back with "123". */
    @Test
    public void soundWavePairingTakesBackAResetCamera() throws Exception {
        // The account stores "pass99" while the camera itself answers to "123", so the app's first
        // login fails and the host settles at online state 3.
        camera.password = "pass99";
        CameraJobsTest.account(camera);
        camera.password = "123";
        chain.add(Launcher.start());
        Launcher.waitFor(() -> host(camera.did) != null && host(camera.did).online == 3);
        // Lets the server list reload finish first, so the taps below do not land on a list about
        // to be redrawn.
        CameraJobsTest.reloaded();
        // rl_1 opens WaveActivity, then btn_next opens the Wi-Fi form whose SSID and password
        // fields are filled next.
        Activity wifi = tap(tap(tap(chain.get(0), R.id.fmCameraAction), R.id.rl_1), R.id.btn_next);
        ((EditText) wifi.findViewById(R.id.et_wifi_ssid)).setText("HomeNet");
        ((EditText) wifi.findViewById(R.id.et_wifi_pwd)).setText("homepass");
        // start_wifi_config leads to the QR screen, and acQrCreateNext leads to the pairing screen
        // that waits for the camera.
        Activity pairing = tap(tap(wifi, R.id.start_wifi_config), R.id.acQrCreateNext);
        Launcher.waitFor(() -> {
            // Announces again on every poll until the pairing screen finishes, so success does not
            // hinge on when the screen starts listening.
            announce();
            return pairing.isFinishing();
        });
        Launcher.waitFor(() -> CameraJobsTest.serverHas(camera.did, "123"));
        unwind();
        Launcher.waitFor(() -> host(camera.did).online == 2);
        // The host keeps "123", the password the reset camera answers to, not the "pass99" the
        // account held.
        assertEquals("123", host(camera.did).pw);
    }

    /**
     * Turns announce's checked IOException into an AssertionError, so the call fits in a lambda
     * and a failed send fails the test.
     */
    private void announce() {
        try {
            camera.announce();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void lanSearchFindsTheCameraToAdd() {
        // rl_2 opens the LAN search screen (NetActivity), whose list fills with the cameras it
        // finds.
        Activity net = tap(addMode(), R.id.rl_2);
        ListView found = net.findViewById(R.id.ls_add_host);
        Launcher.waitFor(() -> found.getAdapter().getCount() > 0);
        // The row index has no upper bound: the loop relies on the camera being among the rows
        // found.
        int row = 0;
        while (!camera.did.equals(((HiWifiSearchResult) found.getAdapter().getItem(row)).getUID())) row++;
        found.getAdapter().getView(row, null, found).performClick();
        assertEquals(camera.did, ((EditText) net.findViewById(R.id.et_dev_did)).getText().toString());
        ((EditText) net.findViewById(R.id.et_add_pwd)).setText("123");
        net.findViewById(R.id.mdTitleOther).performClick();
        assertBound();
    }

    @Test
    public void hotspotSetupPutsTheCameraOnTheHomeWifi() {
        onHotspot();
        // rl_3 opens the hotspot setup, and two btn_next taps go on to the screen with the Wi-Fi
        // list.
        Activity wifi = tap(tap(tap(addMode(), R.id.rl_3), R.id.btn_next), R.id.btn_next);
        ListView list = wifi.findViewById(R.id.lv_wifi);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input_mesg)).setText("homepass");
        dialog.findViewById(R.id.tv_right).performClick();
        // The password typed into the dialog must reach the camera itself.
        Launcher.waitFor(() -> "homepass".equals(camera.wifiPassword));
        Launcher.waitFor(() -> shadowOf(wifi).peekNextStartedActivity() != null);
        // The screen after Wi-Fi setup opens without a tap, so it is added to chain by hand before
        // unwinding.
        chain.add(SettingsJobsTest.next(wifi).get());
        assertBound();
    }

    @Test
    public void cameraIsUsedThroughItsHotspot() {
        onHotspot();
        // rl_4 opens ConnectActivity, which uses the camera over its own hotspot rather than
        // binding it to the home network.
        Activity connect = tap(addMode(), R.id.rl_4);
        connect.findViewById(R.id.btn_confirm).performClick();
        Launcher.waitFor(connect::isFinishing);
        unwind();
        Launcher.waitFor(() -> host(camera.did) != null && host(camera.did).online == 2);
        assertTrue(host(camera.did).isApMode);
        assertEquals("123", host(camera.did).pw);
        Launcher.waitFor(() -> camera.received.contains(1139));
    }
}
