/*
 * Runs the camera list (MainAC) against StandInCamera devices and the Backend server. The tests
 * check connection, feature flags, wrong and default passwords, binding of cameras kept by older
 * versions, and replies the list must handle. The static helpers are shared by other test classes.
 * account signs in and stores the result in the static user field, which serverHas and reloaded
 * read, so account must run before them. tap scrolls the camera's row into view before clicking,
 * because RecyclerView only binds visible rows. reset clears the shared state after every test.
 */
package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.MainAC;
import com.misavan.own.app.OWN;
import com.misavan.own.box.Prefs;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.old.UserInfo;
import com.misavan.own.net2.AesCipher;
import com.misavan.own.net2.FormPostTask;
import com.p2p.pppp_api.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

/** C3-C6: the camera list connects the account's cameras, handles their passwords and binds local ones. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    /**
     * Set by account, or directly by a test. serverHas and reloaded read it, so it still holds an
     * earlier test's user until a test signs in.
     */
    static UserInfo user;

    /** What a new app process starts without: this JVM runs the class's tests one after another. */
    @After
    public void tearDown() {
        reset();
    }

    /**
     * Screens, both IpCamManager layers and OWN's camera list all outlive a test in one JVM, so
     * all of them are cleared.
     */
    static void reset() {
        Launcher.closeAll();
        IpCamManager.getInstance().unInitAll();
        IpCamManager.getInstance().unInitsdk();
        OWN.own().getCameras().clear();
    }

    /** A stand-in camera with a fresh id and the given password. */
    static StandInCamera camera(String pw) {
        // The middle is 100000 plus a draw from 0..899999, always six digits (100000..999999). Two
        // calls can still draw the same number.
        return StandInCamera.register("AIOT-" + (100000 + new Random().nextInt(900000)) + "-ABCDE", pw);
    }

    static CameraMate host(String did) {
        return OWN.own().getHost(did);
    }

    /** Signs in to a new account that holds the cameras under their passwords. */
    static void account(StandInCamera... cameras) {
        // The account password is a fixed value, both to create the account and to sign in.
        user = Backend.signIn(Backend.newAccount("abc12345"), "abc12345");
        for (StandInCamera c : cameras) {
            // Each camera is stored under the name "Door" with the password it has now. Changing
            // camera.password later leaves the server's copy as it was.
            Backend.addCamera(user.token, c.did, c.password, "Door");
        }
    }

    /** Starts signed in with the camera connected and logged in. */
    static MainAC online(StandInCamera camera) {
        account(camera);
        MainAC main = (MainAC) Launcher.start();
        Launcher.waitFor(() -> host(camera.did) != null && host(camera.did).online == 2);
        return main;
    }

    /** Taps a view of the camera's row in the list, as the list lays it out now. */
    static void tap(MainAC main, String did, int id) {
        RecyclerView list = main.findViewById(R.id.fmCameraRecycler);
        // Scrolls first so the row gets bound. Adapter positions are taken to match the order of
        // OWN's camera list.
        list.scrollToPosition(OWN.own().getCameras().indexOf(host(did)));
        // Scrolling binds the row asynchronously, so this waits until a view holder exists for
        // that position.
        Launcher.waitFor(() -> row(list, did) != null);
        row(list, did).itemView.findViewById(id).performClick();
    }

    static RecyclerView.ViewHolder row(RecyclerView list, String did) {
        return list.findViewHolderForAdapterPosition(OWN.own().getCameras().indexOf(host(did)));
    }

    /** Waits for the list's reload, which the app asks the server for a second after the first connection, to come back and show. */
    static void reloaded() {
        // The control call counts the list requests the server saw for this token. A count of 2
        // means the reload came after the first request, and no running form post means its answer
        // is in.
        Launcher.waitFor(() -> Integer.parseInt(Backend.control("lists?token=" + user.token)) >= 2 && !serverCallRunning());
        // Idling the main looper runs the UI work the answer posted, so the list shows the
        // reloaded rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether one of the app's form posts (a FormPostTask thread) is still waiting for its answer. */
    static boolean serverCallRunning() {
        // Checks every live thread's stack. A frame whose class name starts with FormPostTask's
        // name, inner classes included, counts as a post still running.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(FormPostTask.class.getName())) return true;
            }
        }
        return false;
    }

    /** Types into the password dialog the list shows and confirms. */
    static void answerDialog(String text) {
        // Takes the latest dialog, so it must follow right after the tap that shows the password
        // dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input)).setText(text);
        dialog.findViewById(R.id.tv_ok).performClick();
    }

    /** Leaves the camera in the list a past app version kept on the phone. */
    static void local(StandInCamera camera) {
        // Writes an old-format list holding one camera with its id, current password and the name
        // "Hall".
        Prefs.putString("olddevlist", "[{\"did\":\"" + camera.did + "\",\"pwd\":\"" + camera.password + "\",\"name\":\"Hall\"}]");
        Prefs.putString("issavedb", "true");
    }

    static boolean serverHas(String did, String pw) {
        String list = Backend.cameras(user);
        // The id and the password are both matched in encrypted form. A null pw checks only the
        // id.
        return list.contains(AesCipher.encryptSecondary(did)) && (pw == null || list.contains(AesCipher.encryptSecondary(pw)));
    }

    @Test
    public void accountCameraConnectsAndShowsItsFeatures() {
        StandInCamera camera = camera("pass99");
        // Bits 0x01 and 0x08 are the ones this test expects to appear as plan support and cloud
        // recording, with the reset and push flags left off.
        camera.features = 0x01 | 0x08;
        MainAC main = online(camera);
        CameraMate c = host(camera.did);
        assertTrue(c.isSupportPlanFlag && c.isCloudRecordFlag);
        assertFalse(c.isResetFlag || c.isMobPush);
        assertTrue(Launcher.texts(main).contains("Door"));
        Launcher.waitFor(() -> camera.received.contains(810));
    }

    @Test
    public void wrongCameraPasswordIsAskedAgainAndSaved() {
        StandInCamera camera = camera("wrong1");
        account(camera);
        // The server keeps "wrong1" while the camera now wants "right1", so the login fails and
        // the host settles at online state 3.
        camera.password = "right1";
        MainAC main = (MainAC) Launcher.start();
        Launcher.waitFor(() -> host(camera.did) != null && host(camera.did).online == 3);
        // Waits for the reload so the tap below hits a row that will not be redrawn.
        reloaded();
        // Tapping the row of a camera in that state brings up the password dialog answered next.
        tap(main, camera.did, R.id.rl_index_content);
        answerDialog("right1");
        Launcher.waitFor(() -> host(camera.did).online == 2);
        Launcher.waitFor(() -> serverHas(camera.did, "right1"));
    }

    @Test
    public void defaultPasswordIsReplacedOnCameraAndServer() {
        StandInCamera camera = camera("123");
        MainAC main = online(camera);
        reloaded();
        tap(main, camera.did, R.id.config);
        answerDialog("newpw1");
        // The new password must reach the host, the camera itself and then the server.
        Launcher.waitFor(() -> "newpw1".equals(host(camera.did).pw));
        assertEquals("newpw1", camera.password);
        Launcher.waitFor(() -> serverHas(camera.did, "newpw1"));
    }

    @Test
    public void localCameraIsBoundToTheAccount() {
        StandInCamera camera = camera("pass99");
        local(camera);
        user = Backend.signIn(Backend.newAccount("abc12345"), "abc12345");
        Launcher.start();
        // The test takes the host's id moving off 99999999 as the sign that binding has finished.
        Launcher.waitFor(() -> host(camera.did) != null && host(camera.did).id != 99999999);
        assertTrue(serverHas(camera.did, "pass99"));
        assertNotEquals("-1", host(camera.did).remoteId);
    }

    @Test
    public void cameraOfAnotherAccountIsKeptWithItsOwner() {
        StandInCamera camera = camera("pass99");
        UserInfo owner = Backend.signIn(Backend.newAccount("abc12345"), "abc12345");
        Backend.addCamera(owner.token, camera.did, "pass99", "Gate");
        local(camera);
        user = Backend.signIn(Backend.newAccount("abc12345"), "abc12345");
        Launcher.start();
        // A camera already on another account is not bound again. The host records that owner's id
        // as shareMasterId, and the signed-in account's server list stays without it.
        Launcher.waitFor(() -> host(camera.did) != null && host(camera.did).shareMasterId == owner.id);
        assertNotEquals(99999999, host(camera.did).id);
        assertFalse(serverHas(camera.did, null));
    }

    @Test
    public void cameraRepliesTheListHandles() {
        StandInCamera busy = camera("pass99");
        // With no free session the camera cannot take the app's connection, and the host is
        // expected to settle at online state 5.
        busy.maxSessions = 0;
        StandInCamera refusing = camera("123");
        // refuse holds commands the camera turns down. With 818 refused, the password change below
        // must fail with host_setting_fail and leave "123" on both camera and host.
        refusing.refuse.add(818);
        account(busy, refusing);
        MainAC main = (MainAC) Launcher.start();
        Launcher.waitFor(() -> host(busy.did) != null && host(busy.did).online == 5);
        Launcher.waitFor(() -> host(refusing.did) != null && host(refusing.did).online == 2);
        reloaded();
        tap(main, refusing.did, R.id.config);
        answerDialog("newpw1");
        Launcher.waitFor(() -> main.getString(R.string.host_setting_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("123", refusing.password);
        assertEquals("123", host(refusing.did).pw);
    }
}
