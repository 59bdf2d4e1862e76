/*
 * Robolectric tests for adding a camera from the camera list's "+": by the offered ways, by a
 * Wi-Fi QR code, and by another account's share QR code. Accounts come from Backend and screens
 * from Launcher. Robolectric does not carry results between activities, so the tests pass each one
 * back with receiveResult: through answer, through scan, or directly. Most success paths end with
 * the camera in OWN's hosts and its online value at 2.
 */
package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.google.zxing.activity.CaptureActivity;
import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.AddModeAC;
import com.misavan.hapseemate.ac.ApActivity;
import com.misavan.hapseemate.ac.ConnectActivity;
import com.misavan.hapseemate.ac.ConnectWifiAC;
import com.misavan.hapseemate.ac.NetActivity;
import com.misavan.hapseemate.ac.QrConnectSetActivity;
import com.misavan.hapseemate.ac.QrCreateActivity;
import com.misavan.hapseemate.ac.WaveActivity;
import com.misavan.own.app.OWN;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.db.Wifi;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.old.UserInfo;
import com.misavan.own.net2.AesCipher;
import com.p2p.pppp_api.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** D1, D2, D7: AddModeAC's ways to add a camera, from the camera list's "+". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddModeJobsTest {
    /**
     * KEY is the password of every account made here; PW is the camera password, registered for
     * the camera and returned as the found camera's.
     */
    private static final String KEY = "abc12345";
    private static final String PW = "pw4321";

    /**
     * JUnit runs this after every test, whether it passed or failed.
     */
    @After
    public void close() {
        Launcher.closeAll();
    }

    /** D1: each way to add opens its screen for its result; a camera found (NetActivity's answer) joins the list and connects. */
    @Test
    public void waysToAddAndAFoundCameraJoinsTheList() {
        UserInfo user = Backend.signIn(Backend.newAccount(KEY), KEY);
        Activity addMode = addMode();
        // Granted before the loop because rl_5, the last way, must start CaptureActivity.
        shadowOf(addMode.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The three arrays pair by index: rl_2 must start NetActivity with request code 1, while
        // rl_1 and rl_qr both start WaveActivity with 0.
        int[] ways = {R.id.rl_1, R.id.rl_qr, R.id.rl_2, R.id.rl_3, R.id.rl_4, R.id.rl_5};
        Class<?>[] screens = {WaveActivity.class, WaveActivity.class, NetActivity.class, ApActivity.class, ConnectActivity.class, CaptureActivity.class};
        int[] requests = {0, 0, 1, 2, 3, 4};
        Intent net = null;
        for (int i = 0; i < ways.length; i++) {
            addMode.findViewById(ways[i]).performClick();
            // Takes the next intent from the shadow's queue, so each click is checked against its
            // own started screen.
            IntentForResult started = shadowOf(addMode).getNextStartedActivityForResult();
            assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
            assertEquals(requests[i], started.requestCode);
            // Kept so the later result matches the request NetActivity was started for.
            if (ways[i] == R.id.rl_2) net = started.intent;
        }
        // the add-by-id screen outlives an "IsAdd Status" broadcast that comes with no result pending
        Activity byId = Launcher.open(net).get();
        byId.sendBroadcast(new Intent("IsAdd Status"));
        // Idling the main looper delivers the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(byId.isFinishing());
        String did = ShareJobsTest.newDid();
        StandInCamera.register(did, PW);
        // The camera is known both to the camera side and to the account on the server before
        // AddModeAC hears about it.
        Backend.addCamera(user.token, did, PW, "IPCAM");
        Bundle found = new Bundle();
        found.putString("did", did);
        found.putString("dev_name", "IPCAM");
        found.putString("", PW);
        found.putString("type", "03");
        // Answers AddModeAC as NetActivity would; net carries the request code it is matched to.
        shadowOf(addMode).receiveResult(net, Activity.RESULT_OK, new Intent().putExtras(found));
        assertTrue(addMode.isFinishing());
        CameraMate host = OWN.own().getHost(did);
        // Polls until the host's online value is 2, the end state the success paths wait for.
        Launcher.waitFor(() -> host.online == 2);
        // The password from the result reached the host.
        assertEquals(PW, host.pw);
    }

    /** D2: Wi-Fi by a QR code shown to the camera; the network is kept, the camera announces itself and joins the list. */
    @Test
    public void wifiByQrCode() throws Exception {
        UserInfo user = Backend.signIn(Backend.newAccount(KEY), KEY);
        // The shadow Wi-Fi reports "HomeNet" as the phone's network, which ConnectWifiAC must show
        // in its SSID field.
        WifiInfo phone = ShadowWifiInfo.newInstance();
        shadowOf(phone).setSSID("HomeNet");
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(phone);
        Activity addMode = addMode();
        addMode.findViewById(R.id.rl_qr).performClick();
        Activity wave = ShareJobsTest.opened(addMode, WaveActivity.class);
        wave.findViewById(R.id.btn_next).performClick();
        Activity connect = ShareJobsTest.opened(wave, ConnectWifiAC.class);
        assertEquals("HomeNet", ((TextView) connect.findViewById(R.id.et_wifi_ssid)).getText().toString());
        ((TextView) connect.findViewById(R.id.et_wifi_pwd)).setText("secret99");
        connect.findViewById(R.id.start_wifi_config).performClick();
        Activity qr = ShareJobsTest.opened(connect, QrCreateActivity.class);
        // Reads the shown QR bitmap back into text; only the SSID and password are checked for.
        String shown = ShareJobsTest.read(((BitmapDrawable) ((ImageView) qr.findViewById(R.id.acQrCreateCode)).getDrawable()).getBitmap());
        assertTrue(shown.contains("HomeNet") && shown.contains("secret99"));

        qr.findViewById(R.id.acQrCreateNext).performClick();
        Activity pairing = ShareJobsTest.opened(qr, QrConnectSetActivity.class);
        String did = ShareJobsTest.newDid();
        // The camera's announcement is what lets the pairing screen finish.
        StandInCamera.register(did).announce();
        Launcher.waitFor(pairing::isFinishing);
        // Results go back in reverse order of opening, each parent getting its child's.
        answer(pairing, qr);
        answer(qr, connect);
        answer(connect, wave);
        answer(wave, addMode);
        assertTrue(addMode.isFinishing());
        // The typed password is stored for the SSID.
        assertEquals("secret99", Wifi.onListTarget("HomeNet").getKey());
        CameraMate host = OWN.own().getHost(did);
        Launcher.waitFor(() -> host.online == 2);
        // The server's list holds the did encrypted, as the app sends it.
        assertTrue(Backend.cameras(user).contains(AesCipher.encryptSecondary(did)));
    }

    /** The child's result goes to the parent that started it for a result. */
    private static void answer(Activity child, Activity parent) {
        assertTrue(child.isFinishing());
        // child.getIntent() names the request the parent started; the code and data are what the
        // child set.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** D7: another account scans the QR code the owner's app shows and gets the camera as a share, connected. */
    @Test
    public void addCameraSharedByQrCode() throws Exception {
        String did = ShareJobsTest.newDid();
        // The code is made and saved before the friend signs in, so the friend's session is the
        // one in use when AddModeAC starts.
        File code = picture(ShareJobsTest.shownQr(new ShareJobsTest().qrScreen(did)));
        UserInfo friend = Backend.signIn(Backend.newAccount(KEY), KEY);
        Activity addMode = addMode();
        scan(addMode, code);
        Launcher.waitFor(addMode::isFinishing);
        CameraMate host = OWN.own().getHost(did);
        // The host added from a share code is marked as shared.
        assertTrue(host.isShareDevice);
        assertTrue(Device.onList().stream().anyMatch(stored -> did.equals(stored.did)));
        Launcher.waitFor(() -> host.online == 2);
        // The friend's list on the server marks the camera as a share.
        assertTrue(Backend.cameras(friend).contains("\"isShareDevice\":true"));
    }

    /** D7's rules: the owner's own code, the share limit, an expired code, a code that is no share code. */
    @Test
    public void sharedQrCodeRules() throws Exception {
        String did = ShareJobsTest.newDid();
        ShareJobsTest owner = new ShareJobsTest();
        File code = picture(ShareJobsTest.shownQr(owner.qrScreen(did)));
        // Scanned before any other account signs in; this scan must only toast is_added.
        scan(addMode(), code);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.is_added), ShadowToast.getTextOfLatestToast());

        // After owner.shareWith(did, 5), the friend's scan must meet share_max_notice.
        owner.shareWith(did, 5);
        UserInfo friend = Backend.signIn(Backend.newAccount(KEY), KEY);
        Activity addMode = addMode();
        scan(addMode, code);
        Launcher.waitFor(() -> addMode.getString(R.string.share_max_notice).equals(ShareJobsTest.message()));
        // A server control marks the code expired, so the same picture now gives
        // device_qrcode_expired.
        Backend.control("expire?did=" + did);
        scan(addMode, code);
        Launcher.waitFor(() -> addMode.getString(R.string.device_qrcode_expired).equals(ShareJobsTest.message()));
        // A QR code holding only the did is no share code: it is answered by a toast, and
        // AddModeAC stays open.
        scan(addMode, picture(QRCodeEncoder.syncEncodeQRCode(did, 300, Color.BLACK)));
        assertEquals(addMode.getString(R.string.device_qrcode_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(addMode.isFinishing());
        // After all these scans, the friend's camera query must answer status "-2".
        assertEquals("-2", Backend.status(Backend.cameras(friend)));
    }

    /** A picture the user can pick, e.g. of the share QR code the owner's app showed (H2). */
    private static File picture(Bitmap bitmap) throws Exception {
        // PNG quality 100 is ignored by the lossless PNG encoder; the temporary file is only read
        // by the scanner.
        File file = File.createTempFile("share", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** From the start (signed in), the camera list's "+" opens AddModeAC. */
    private static Activity addMode() {
        Activity main = Launcher.start();
        // Assumes the start reaches the main screen, as the preferences written by Backend.signIn
        // let it.
        main.findViewById(R.id.fmCameraAction).performClick();
        return ShareJobsTest.opened(main, AddModeAC.class);
    }

    /** rl_5 opens the scanner (camera permission granted); it reads the picked picture and answers AddModeAC. */
    private static void scan(Activity addMode, File picture) {
        shadowOf(addMode.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addMode.findViewById(R.id.rl_5).performClick();
        Activity scanner = ShareJobsTest.opened(addMode, CaptureActivity.class);
        ShadowActivity shadow = shadowOf(scanner);
        // The picker the scanner opened gets the picture's Uri; the scanner's own result is then
        // passed on to AddModeAC.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(addMode).receiveResult(scanner.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }
}
