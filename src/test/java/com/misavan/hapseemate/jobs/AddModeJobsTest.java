package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.google.zxing.activity.CaptureActivity;
import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.AddModeAC;
import com.misavan.own.app.OWN;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.old.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** D1, D2, D7: AddModeAC's ways to add a camera, from the camera list's "+". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddModeJobsTest {
    private static final String KEY = "abc12345";

    @After
    public void close() {
        Launcher.closeAll();
    }

    /** D7: another account scans the QR code the owner's app shows and gets the camera as a share, connected. */
    @Test
    public void addCameraSharedByQrCode() throws Exception {
        String did = ShareJobsTest.newDid();
        File code = ownersQr(did);
        UserInfo friend = Backend.signIn(Backend.newAccount(KEY), KEY);
        Activity addMode = addMode();
        scan(addMode, code);
        Launcher.waitFor(addMode::isFinishing);
        CameraMate host = OWN.own().getHost(did);
        assertTrue(host.isShareDevice);
        Launcher.waitFor(() -> host.online == 2);
        assertTrue(devices(friend.token).contains("\"isShareDevice\":true"));
    }

    /** D7's rules: the owner's own code, the share limit, an expired code, a code that is no share code. */
    @Test
    public void sharedQrCodeRules() throws Exception {
        String did = ShareJobsTest.newDid();
        ShareJobsTest owner = new ShareJobsTest();
        File code = picture(ShareJobsTest.shownQr(owner.qrScreen(did)));
        scan(addMode(), code);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.is_added), ShadowToast.getTextOfLatestToast());

        owner.shareWith(did, 5);
        UserInfo friend = Backend.signIn(Backend.newAccount(KEY), KEY);
        Activity addMode = addMode();
        scan(addMode, code);
        Launcher.waitFor(() -> addMode.getString(R.string.share_max_notice).equals(ShareJobsTest.message()));
        Backend.control("expire?did=" + did);
        scan(addMode, code);
        Launcher.waitFor(() -> addMode.getString(R.string.device_qrcode_expired).equals(ShareJobsTest.message()));
        scan(addMode, picture(QRCodeEncoder.syncEncodeQRCode(did, 300, Color.BLACK)));
        assertEquals(addMode.getString(R.string.device_qrcode_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(addMode.isFinishing());
        assertEquals("-2", Backend.status(devices(friend.token)));
    }

    /** The account's cameras as the server lists them (queryDevs.html). */
    private static String devices(String token) {
        return Backend.post("http://user-api.example/device/suit/queryDevs.html", Backend.form("token", token), null);
    }

    /** The share QR code the owner's app showed (H2), as a picture the friend can pick. */
    private static File ownersQr(String did) throws Exception {
        return picture(ShareJobsTest.shownQr(new ShareJobsTest().qrScreen(did)));
    }

    private static File picture(Bitmap bitmap) throws Exception {
        File file = File.createTempFile("share", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** From the start (signed in), the camera list's "+" opens AddModeAC. */
    private static Activity addMode() {
        Activity main = Launcher.start();
        main.findViewById(R.id.fmCameraAction).performClick();
        return ShareJobsTest.opened(main, AddModeAC.class);
    }

    /** rl_5 opens the scanner (camera permission granted); it reads the picked picture and answers AddModeAC. */
    private static void scan(Activity addMode, File picture) {
        shadowOf(addMode.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addMode.findViewById(R.id.rl_5).performClick();
        Activity scanner = ShareJobsTest.opened(addMode, CaptureActivity.class);
        ShadowActivity shadow = shadowOf(scanner);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        shadowOf(addMode).receiveResult(scanner.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }
}
