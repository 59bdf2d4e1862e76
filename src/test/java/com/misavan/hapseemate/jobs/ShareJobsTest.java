/*
 * Drives the owner's camera-sharing screens in Robolectric and checks the results against the
 * share server. shareScreen creates a new owner, signs it in, registers a camera with
 * StandInCamera and adds it to the account. It then starts the app and walks from the camera's row
 * through the settings screen to the share screen, storing owner and token in the instance fields.
 * Tests act through the screen's buttons and dialogs, then check the screen (the shared count,
 * dialog messages, the refresh button) and, where it matters, the server list that shareList
 * fetches with the same token. shareScreen must therefore run before shareWith or shareList, which
 * read token. After each test, close calls Launcher.closeAll.
 */
package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.misavan.hapseemate.ac.DeviceShareActivity;
import com.misavan.hapseemate.ac.DeviceShareQrcodeActivity;
import com.misavan.hapseemate.ac.HostSetting00Activity;
import com.misavan.own.app.OWN;
import com.misavan.own.net2.AesCipher;
import com.misavan.own.md.old.UserInfo;
import com.p2p.pppp_api.StandInCamera;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

/** H1, H2: sharing a camera with other accounts, by account and by QR code (D7 reads the code back: AddModeJobsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareJobsTest {
    /**
     * KEY is the password of every account made here through Backend.newAccount and signIn. PW is
     * the camera password given to both StandInCamera and the owner's account, and shareByQrCode
     * expects it back in the QR payload.
     */
    private static final String KEY = "abc12345";
    private static final String PW = "pw4321";
    /**
     * owner and token are null until shareScreen sets them, and each later shareScreen call
     * overwrites them; shareRules, shareWith and shareList read them.
     */
    String owner;
    String token;

    @After
    public void close() {
        Launcher.closeAll();
    }

    /** H1: share by account, change the access, remove the share. */
    @Test
    public void shareByAccountChangeAccessRemove() {
        String friend = Backend.newAccount(KEY);
        String did = newDid();
        Activity share = shareScreen(did);
        // Radio button rbtn_access_1 must show up on the server as "access":1, which the check
        // below looks for once the screen counts one share.
        shareTo(share, friend, R.id.rbtn_access_1);
        Launcher.waitFor(() -> shared(share) == 1);
        assertTrue(shareList(did).contains("\"access\":1"));

        row(share).findViewById(R.id.tv_access).performClick();
        Dialog access = ShadowDialog.getLatestDialog();
        ListView options = access.findViewById(R.id.lv_sound);
        // Picks the entry at position 1, the second one; the wait below then expects the server to
        // hold access 2, so position 1 here stands for access 2.
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        access.findViewById(R.id.tv_ok).performClick();
        Launcher.waitFor(() -> shareList(did).contains("\"access\":2"));

        // row returns the first visible row, which is the friend's share since it is the only one;
        // the confirm dialog's tv_ok carries out the removal.
        row(share).findViewById(R.id.iv_del_shared).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        Launcher.waitFor(() -> shared(share) == 0);
        // "sharedId" appears once per shared account in the server's list (shareRules counts it
        // the same way), so its absence means no share is left.
        assertFalse(shareList(did).contains("sharedId"));
    }

    /** H1's rules: no share with oneself; at most five accounts, then neither way of sharing opens. */
    @Test
    public void shareRules() {
        String did = newDid();
        Activity share = shareScreen(did);
        // Sharing with the owner's own account must be refused with the owner-rule message, so the
        // four shares added next plus one more through the dialog make exactly five.
        shareTo(share, owner, R.id.rbtn_access_2);
        assertEquals(share.getString(R.string.host_setting_sharing_rule_owner), message());
        shareWith(did, 4);
        shareTo(share, Backend.newAccount(KEY), R.id.rbtn_access_2);
        Launcher.waitFor(() -> shared(share) == 5);
        // With five shares, both the account button and the face (QR) button must show the limit
        // message; otherwise the face button opens the QR screen, as qrScreen relies on.
        for (int way : new int[] {R.id.btn_account_share, R.id.btn_face_share}) {
            share.findViewById(way).performClick();
            assertEquals(share.getString(R.string.the_token_share_limited), message());
        }
        // getNextStartedActivity takes intents off a queue, and opened in shareScreen already took
        // the settings and share screens, so anything still queued here was started after the
        // limit was reached.
        assertNull(shadowOf(share.getApplication()).getNextStartedActivity());
        // Splitting on the quoted key gives one more piece than it has matches, hence the minus
        // one: five shares give six pieces.
        assertEquals(5, shareList(did).split("\"sharedId\"").length - 1);
    }

    /** H2: share by QR code; the code names the camera and its owner, and refresh stays locked for 300 s. */
    @Test
    public void shareByQrCode() throws Exception {
        String did = newDid();
        Activity qr = qrScreen(did);
        // The QR image is read as text, decrypted with AesCipher.decryptPrimary and parsed as JSON
        // holding did, masterId (an int compared with the signed-in user's id) and pwd.
        JSONObject shared = new JSONObject(AesCipher.decryptPrimary(read(shownQr(qr))));
        assertEquals(did, shared.getString("did"));
        assertEquals(OWN.own().getUserID(), shared.getInt("masterId"));
        assertEquals(PW, shared.getString("pwd"));
        Button refresh = qr.findViewById(R.id.btn_refresh_qrcode);
        // idleFor moves the main looper's clock forward; the button must still be off at 299 s and
        // on at 301 s, so the lock has to end between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(299));
        assertFalse(refresh.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(refresh.isEnabled());
    }

    /** The owner's share QR screen (H2) for a new camera of a new owner; the caller reads the code. */
    Activity qrScreen(String did) {
        Activity share = shareScreen(did);
        share.findViewById(R.id.btn_face_share).performClick();
        return opened(share, DeviceShareQrcodeActivity.class);
    }

    static Bitmap shownQr(Activity qr) {
        ImageView code = qr.findViewById(R.id.iv_qrcode);
        // The cast below needs a BitmapDrawable in the image view, so this waits for one to be
        // set.
        Launcher.waitFor(() -> code.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) code.getDrawable()).getBitmap();
    }

    /** The text of a QR code, as a phone's camera would read it. */
    static String read(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // getPixels with stride w fills the array row by row with ARGB ints, so a 300×300 code
        // gives 90000 entries. RGBLuminanceSource reads that layout directly. zxing's decode
        // throws, for example NotFoundException, when it finds no code, rather than returning
        // null.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    /** Shares the camera with new accounts straight on the server (v2/share.html, as the share dialog sends it). */
    void shareWith(String did, int accounts) {
        for (int i = 0; i < accounts; i++) {
            // Each round makes a fresh account, so the shares go to separate accounts, each with
            // access "2", and each must answer status "0".
            Map<String, String> p = Backend.form("token", token);
            p.put("did", did);
            p.put("toAccount", Backend.newAccount(KEY));
            p.put("access", "2");
            assertEquals("0", Backend.status(Backend.post("https://share-server.example/deviceShare/v2/share.html", p, null)));
        }
    }

    /** The share dialog of btn_account_share, filled in and confirmed. */
    private static void shareTo(Activity share, String account, int access) {
        share.findViewById(R.id.btn_account_share).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.et_input)).setText(account);
        // access is the id of one of the dialog's radio buttons, such as rbtn_access_1 or
        // rbtn_access_2.
        input.findViewById(access).performClick();
        input.findViewById(R.id.tv_ok).performClick();
    }

    /** The message of the dialog shown last. */
    static String message() {
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.tv_mesg);
        // Gives "" when the latest dialog has no tv_mesg view, so an equality assertion fails as a
        // plain mismatch.
        return text == null ? "" : text.getText().toString();
    }

    static String newDid() {
        // Six upper-cased characters from a random UUID between fixed parts, of the form
        // "MATE-3F9A1C-SHARE", so each call almost surely gives an id not used before.
        return "MATE-" + UUID.randomUUID().toString().substring(0, 6).toUpperCase() + "-SHARE";
    }

    /** A signed-in owner with a camera online on the list, its settings, then its share screen. */
    Activity shareScreen(String did) {
        owner = Backend.newAccount(KEY);
        UserInfo user = Backend.signIn(owner, KEY);
        token = user.token;
        StandInCamera.register(did, PW);
        Backend.addCamera(token, did, PW, "IPCAM");
        Activity main = Launcher.start();
        // The camera has to be in the host list with online equal to 2 before its row is looked
        // up; indexOf would give -1 while it is missing.
        Launcher.waitFor(() -> OWN.own().getHost(did) != null && OWN.own().getHost(did).online == 2);
        RecyclerView list = main.findViewById(R.id.fmCameraRecycler);
        // The index in getCameras is used as the adapter position, which holds only while the list
        // shows cameras in that order.
        int row = OWN.own().getCameras().indexOf(OWN.own().getHost(did));
        Launcher.waitFor(() -> list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.config).performClick();
        Activity settings = opened(main, HostSetting00Activity.class);
        settings.findViewById(R.id.rl_host_share_setting).performClick();
        Activity share = opened(settings, DeviceShareActivity.class);
        // Text in tv_can_share is taken as the sign that the share screen has loaded before
        // callers read tv_shared or press its buttons.
        Launcher.waitFor(() -> ((TextView) share.findViewById(R.id.tv_can_share)).length() > 0);
        return share;
    }

    /** The next screen the app started from this one, which must be of the given class. */
    static Activity opened(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from.getApplication()).getNextStartedActivity();
        // Intents without a component are skipped. If the queue runs out, intent is null and the
        // assertion below throws a NullPointerException instead of reporting a wrong class.
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from.getApplication()).getNextStartedActivity();
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Launcher.open(intent).get();
    }

    private static int shared(Activity share) {
        // tv_shared must hold a bare integer; any other text makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(((TextView) share.findViewById(R.id.tv_shared)).getText().toString());
    }

    private static View row(Activity share) {
        RecyclerView users = share.findViewById(R.id.rv_had_shared_users);
        Launcher.waitFor(() -> users.getChildCount() > 0);
        return users.getChildAt(0);
    }

    private String shareList(String did) {
        Map<String, String> p = Backend.form("token", token);
        p.put("did", did);
        // Asks the server directly, not through the app, and returns the raw reply text, which
        // callers search for "access" and "sharedId".
        return Backend.post("https://share-server.example/deviceShare/shareUserList.html", p, null);
    }
}
