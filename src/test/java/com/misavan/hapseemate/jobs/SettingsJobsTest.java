package com.misavan.hapseemate.jobs;

import static com.misavan.hapseemate.jobs.CameraJobsTest.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.MainAC;
import com.misavan.own.app.OWN;
import com.misavan.own.box.Prefs;
import com.p2p.pppp_api.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** G1-G15: the camera's settings, opened from the gear of its row in the camera list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private StandInCamera camera = CameraJobsTest.camera("pass99");
    private MainAC main;

    @After
    public void tearDown() {
        CameraJobsTest.reset();
    }

    /** Starts signed in with the camera online and opens its settings from the gear. */
    private ActivityController<Activity> settings() {
        if (main == null) main = CameraJobsTest.online(camera);
        CameraJobsTest.tap(main, camera.did, R.id.config);
        return next(main);
    }

    /** The screen the activity started last, opened. */
    static ActivityController<Activity> next(Activity from) {
        return Launcher.open(shadowOf(from.getApplication()).getNextStartedActivity());
    }

    /** Taps the view and returns the screen it opens. */
    static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        return next(from).get();
    }

    static void close(ActivityController<Activity> screen) {
        screen.pause().stop().destroy();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean toasted(Activity screen, int text) {
        return screen.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Confirms the dialog shown last. */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
    }

    @Test
    public void recordingModeIsSetAndReadBack() {
        camera.recordMode = 0x10;
        Activity settings = settings().get();
        Activity mode = open(settings, R.id.rl_host_recode_mode);
        Launcher.waitFor(() -> shown(mode, R.id.ibtn_record_mode_close));
        mode.findViewById(R.id.rl_record_full_time).performClick();
        Launcher.waitFor(() -> camera.recordMode == 0x12 && toasted(mode, R.string.host_setting_success));
        mode.finish();
        Activity again = open(settings, R.id.rl_host_recode_mode);
        Launcher.waitFor(() -> shown(again, R.id.ibtn_record_mode_full));
        assertFalse(shown(again, R.id.ibtn_record_mode_close));
    }

    @Test
    public void deviceInfoRenameAndDebug() {
        Activity info = open(settings().get(), R.id.rl_dev_info);
        Launcher.waitFor(() -> "IPC-S1".equals(text(info, R.id.tv_mode)) && camera.ip.equals(text(info, R.id.tv_lan)));
        ((EditText) info.findViewById(R.id.et_host_name)).setText("Porch");
        info.findViewById(R.id.ibtn_setting_host_name).performClick();
        Launcher.waitFor(() -> "Porch".equals(host(camera.did).name));
        assertEquals("Porch", camera.name);
        Launcher.waitFor(() -> Backend.cameras(CameraJobsTest.user).contains("Porch"));
        for (int i = 0; i < 10; i++) info.findViewById(R.id.rl_debug).performClick();
        assertTrue(OWN.own().isDebug);
    }

    @Test
    public void cameraPasswordIsChanged() {
        Activity settings = settings().get();
        settings.findViewById(R.id.rl_host_pwd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_old_mesg)).setText("pass99");
        ((EditText) dialog.findViewById(R.id.et_new_mesg)).setText("newpw1");
        ((EditText) dialog.findViewById(R.id.et_new_mesg2)).setText("newpw1");
        confirm();
        Launcher.waitFor(() -> "newpw1".equals(camera.password) && toasted(settings, R.string.host_setting_success));
        assertEquals("newpw1", host(camera.did).pw);
        assertTrue(CameraJobsTest.serverHas(camera.did, "newpw1"));
    }

    @Test
    public void flipIsSetAndReadBack() {
        ActivityController<Activity> settings = settings();
        ((SwitchButton) settings.get().findViewById(R.id.switch_flip)).setChecked(true);
        Launcher.waitFor(() -> camera.videoMode == 3 && Prefs.getBoolean3("picture_flip", false));
        close(settings);
        Prefs.putBoolean("picture_flip", false);
        Activity again = settings().get();
        Launcher.waitFor(() -> ((SwitchButton) again.findViewById(R.id.switch_flip)).isChecked());
    }

    @Test
    public void cameraIsDeleted() {
        Activity settings = settings().get();
        settings.findViewById(R.id.btn_delete).performClick();
        confirm();
        Launcher.waitFor(() -> host(camera.did) == null);
        assertFalse(CameraJobsTest.serverHas(camera.did, null));
    }
}
