package com.misavan.hapseemate.jobs;

import static com.misavan.hapseemate.jobs.CameraJobsTest.host;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.MainAC;
import com.misavan.own.app.OWN;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.Prefs;
import com.p2p.pppp_api.StandInCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** G1-G15: the camera's settings, opened from the gear of its row in the camera list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private StandInCamera camera = CameraJobsTest.camera("pass99");
    /**
     * Stays null until settings() first runs; once it is set, settings() skips sign-in, and
     * recordingScheduleIsAddedAndDeleted reads the started settings screen straight from it.
     */
    private MainAC main;

    @After
    public void tearDown() {
        CameraJobsTest.reset();
    }

    /** Starts signed in with the camera online, lets the list's reload pass, and opens its settings from the gear. */
    private ActivityController<Activity> settings() {
        // A test that sets main itself, as the wrong-password test does, bypasses this whole
        // sign-in block.
        if (main == null) {
            main = CameraJobsTest.online(camera);
            CameraJobsTest.reloaded();
            // The wait is for online == 2, the value that comes with the connected toast in the
            // wrong-password test, so the camera can answer the settings screens.
            Launcher.waitFor(() -> host(camera.did).online == 2);
        }
        // Every call taps the gear again and so starts another settings screen;
        // flipIsSetAndReadBack closes the first one before calling this a second time.
        CameraJobsTest.tap(main, camera.did, R.id.config);
        return next(main);
    }

    /** The screen the activity started last, opened. */
    static ActivityController<Activity> next(Activity from) {
        // getNextStartedActivity takes the intent off the queue, so each started screen is opened
        // once and a second call moves on to the next intent.
        return Launcher.open(shadowOf(from.getApplication()).getNextStartedActivity());
    }

    /** Taps the view and returns the screen it opens. */
    static Activity open(Activity from, int id) {
        // Works only when the click starts its screen at once, since the started intent is taken
        // right after the click.
        from.findViewById(id).performClick();
        return next(from).get();
    }

    static void close(ActivityController<Activity> screen) {
        // Runs the lifecycle in its order, pause before stop before destroy, so the screen
        // releases what it holds before a new one opens.
        screen.pause().stop().destroy();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static boolean toasted(Activity screen, int text) {
        // Only the latest toast counts, so a success toast that a later toast has replaced no
        // longer matches.
        return screen.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Confirms the dialog shown last. */
    static void confirm() {
        // Assumes the latest dialog has a tv_ok view; with any other dialog findViewById returns
        // null and the click throws.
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
        // Finishing the screen makes the second open start a new one, which can only show full
        // time by reading the mode back from the camera.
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
        // Ten taps on the debug row turn on the app-wide debug flag.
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
        // After the camera takes the change, the local host entry and the server record must both
        // hold the new password too.
        assertEquals("newpw1", host(camera.did).pw);
        assertTrue(CameraJobsTest.serverHas(camera.did, "newpw1"));
    }

    @Test
    public void flipIsSetAndReadBack() {
        ActivityController<Activity> settings = settings();
        ((SwitchButton) settings.get().findViewById(R.id.switch_flip)).setChecked(true);
        Launcher.waitFor(() -> camera.videoMode == 3 && Prefs.getBoolean3("picture_flip", false));
        close(settings);
        // The stored flag is cleared before reopening, so a checked switch on the new screen can
        // only come from the camera's answer.
        Prefs.putBoolean("picture_flip", false);
        Activity again = settings().get();
        Launcher.waitFor(() -> ((SwitchButton) again.findViewById(R.id.switch_flip)).isChecked());
    }

    @Test
    public void cameraIsDeleted() {
        Activity settings = settings().get();
        settings.findViewById(R.id.btn_delete).performClick();
        confirm();
        // After the confirm, the camera must be gone from the local list, and the server must no
        // longer have it under any password.
        Launcher.waitFor(() -> host(camera.did) == null);
        assertFalse(CameraJobsTest.serverHas(camera.did, null));
    }

    @Test
    public void firmwareUpdateIsOfferedAndStarted() {
        // A random four-digit chip, 1000 to 9999, keeps the firmware entry registered on the
        // backend matched to this camera alone.
        camera.chip = 1000 + new java.util.Random().nextInt(9000);
        Backend.control("firmware?chip=Chip" + camera.chip + "&version=x-1.0.9.0");
        Activity settings = settings().get();
        // The update offer appears unasked when settings opens; the wait is for a dialog that
        // actually has the dlVersionYes button.
        Launcher.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dlVersionYes) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlVersionYes).performClick();
        Launcher.waitFor(() -> camera.received.contains(33046));
        Launcher.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_mesg) != null
                && settings.getString(R.string.sys_info_update_ok).equals(text(ShadowDialog.getLatestDialog(), R.id.tv_mesg)));
    }

    @Test
    public void wifiIsListedAndJoined() {
        Activity wifi = open(settings().get(), R.id.rl_host_wifi_setting);
        ListView list = wifi.findViewById(R.id.lv_wifi);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 2 && text(wifi, R.id.tv_network_type).endsWith("WiFi"));
        // Tapping row 1, the second network, opens the password dialog; tv_right sends the join.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input_mesg)).setText("guestpass");
        dialog.findViewById(R.id.tv_right).performClick();
        Launcher.waitFor(() -> "guestpass".equals(camera.wifiPassword) && toasted(wifi, R.string.host_setting_success));
        assertEquals(1, camera.wifi.get(1).status);
    }

    @Test
    public void motionDetectionSensitivityIsSetAndReadBack() {
        // A sensitivity of 10 reads on the alarm screen as the host_setting_low string.
        camera.motionSensitivity = 10;
        Activity settings = settings().get();
        Activity alarm = open(settings, R.id.rl_host_motion_setting);
        Launcher.waitFor(() -> alarm.getString(R.string.host_setting_low).equals(text(alarm, R.id.tv_motion)));
        alarm.findViewById(R.id.rl_host_motion_setting).performClick();
        ListView levels = ShadowDialog.getLatestDialog().findViewById(R.id.lv_sound);
        levels.performItemClick(levels.getAdapter().getView(3, null, levels), 3, 3);
        confirm();
        Launcher.waitFor(() -> camera.motionSensitivity == 75 && toasted(alarm, R.string.host_setting_success));
        alarm.finish();
        Activity again = open(settings, R.id.rl_host_motion_setting);
        Launcher.waitFor(() -> again.getString(R.string.host_setting_hight).equals(text(again, R.id.tv_motion)));
        assertTrue(((SwitchButton) again.findViewById(R.id.st_alarm_link)).isChecked());
    }

    @Test
    public void alarmPushIsSwitchedOnForTheCamera() {
        Activity alarm = open(settings().get(), R.id.rl_host_motion_setting);
        ((SwitchButton) alarm.findViewById(R.id.st_vilibale)).setChecked(true);
        // The default of 1 in getInt2 keeps the wait from passing until the app has actually
        // written 0 under did + "_switch".
        Launcher.waitFor(() -> Prefs.getInt2(camera.did + "_switch", 1) == 0 && toasted(alarm, R.string.host_setting_success));
    }

    @Test
    public void alarmPushWithoutAPushChannelLeavesTheScreenUsable() {
        camera.features = 0x3F; // no MobPush: the push key of the chosen channel is needed, and none is chosen
        Activity alarm = open(settings().get(), R.id.rl_host_motion_setting);
        SwitchButton push = alarm.findViewById(R.id.st_vilibale);
        push.setChecked(true);
        // The failure is reported at once as the "token error" toast, the switch flips back off,
        // and the progress dialog is gone.
        assertEquals("token error", ShadowToast.getTextOfLatestToast());
        assertFalse(push.isChecked());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Picks the wheel positions in the picker shown last and confirms. */
    static void pick(Activity screen, int... positions) {
        // Every view of the latest dialog's window is gathered first, so the wheels and the ok
        // text can be found however deeply the layout nests them.
        List<View> views = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), views);
        int wheel = 0;
        for (View v : views) {
            // Visible wheels take the positions in view order; hidden wheels use none, and more
            // visible wheels than positions would run past the array.
            if (v instanceof NumberPicker && v.getVisibility() == View.VISIBLE) ((NumberPicker) v).setValue(positions[wheel++]);
        }
        for (View v : views) {
            // Every TextView whose text equals the ok string is clicked, which confirms the picker
            // without knowing the button's id.
            if (v instanceof TextView && screen.getString(R.string.ok).contentEquals(((TextView) v).getText())) v.performClick();
        }
    }

    /**
     * Walks the tree depth first, adding each parent before its children, so wheels come in the
     * order they appear in the layout.
     */
    private static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
        }
    }

    @Test
    public void recordingScheduleIsAddedAndDeleted() {
        camera.recordMode = 0x10;
        settings().get().findViewById(R.id.rl_host_recode_mode).performClick();
        ActivityController<Activity> modeScreen = next(main);
        Activity mode = modeScreen.get();
        Launcher.waitFor(() -> shown(mode, R.id.ibtn_record_mode_close));
        mode.findViewById(R.id.rl_record_plan).performClick();
        Launcher.waitFor(() -> camera.recordMode == 0x13 && camera.received.contains(33138));
        mode.findViewById(R.id.rl_record_add_plan).performClick();
        // The add-plan intent is kept with peek, leaving it on the queue for next(mode), so its
        // result can be fed back to the mode screen later.
        Intent adding = shadowOf(mode).peekNextStartedActivity();
        // The mode screen is paused while the plan screen is in front, as it would be on a device.
        modeScreen.pause();
        Activity plan = next(mode).get();
        // Delete is tried and confirmed before any times are set, and the plan set afterwards
        // still saves as the only one.
        plan.findViewById(R.id.btn_del_plan).performClick();
        confirm();
        plan.findViewById(R.id.start_recode01).performClick();
        // Start wheels 8 and 0 give 8:00; end wheels 10 and 2 give 10:30, because end-minute
        // position 2 becomes minute 30 in the assertion below.
        pick(plan, 8, 0);
        plan.findViewById(R.id.end_recode01).performClick();
        pick(plan, 10, 2);
        // mdTitleOther saves the plan to the camera and finishes the screen.
        plan.findViewById(R.id.mdTitleOther).performClick();
        Launcher.waitFor(plan::isFinishing);
        assertEquals(1, camera.plans.size());
        assertEquals("8:0-10:30", camera.plans.get(0).starthour + ":" + camera.plans.get(0).startminute + "-"
                + camera.plans.get(0).endhour + ":" + camera.plans.get(0).endminute);

        modeScreen.resume();
        // The plan screen's result code is delivered by hand to the resumed mode screen, under the
        // intent kept above, so the mode screen reloads its list.
        shadowOf(mode).receiveResult(adding, shadowOf(plan).getResultCode(), null);
        ListView list = mode.findViewById(R.id.rv_record);
        Launcher.waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        confirm();
        Launcher.waitFor(() -> camera.plans.isEmpty() && list.getAdapter().getCount() == 0);
    }

    @Test
    public void volumeIsSavedAndReadBack() {
        Activity settings = settings().get();
        Activity volume = open(settings, R.id.rl_host_mic_setting);
        Launcher.waitFor(() -> "50".equals(text(volume, R.id.tv_mic)));
        ((SeekBar) volume.findViewById(R.id.seekbar_mic)).setProgress(80);
        // Moving the bar alone does not send anything; mdTitleOther saves the value to the camera.
        volume.findViewById(R.id.mdTitleOther).performClick();
        Launcher.waitFor(() -> camera.micVolume == 80 && toasted(volume, R.string.host_setting_success));
        volume.finish();
        Activity again = open(settings, R.id.rl_host_mic_setting);
        Launcher.waitFor(() -> ((SeekBar) again.findViewById(R.id.seekbar_mic)).getProgress() == 80);
    }

    @Test
    public void nightLightModeAndTimer() {
        Activity settings = settings().get();
        Activity light = open(settings, R.id.rl_host_dual_light_setting);
        // Opening the light screen sends 33124 to the camera, and the timer area stays hidden in
        // the camera's starting mode.
        Launcher.waitFor(() -> camera.received.contains(33124) && !shown(light, R.id.acLightAddLayout));
        light.findViewById(R.id.acLightColor).performClick();
        Launcher.waitFor(() -> camera.lightMode == 2 && shown(light, R.id.acLightAddLayout));
        light.findViewById(R.id.acLightAdd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlLightYes).performClick();
        RecyclerView timers = light.findViewById(R.id.acLightRecycler);
        Launcher.waitFor(() -> camera.lights.size() == 1 && timers.getAdapter().getItemCount() == 1);
        light.finish();
        Activity again = open(settings, R.id.rl_host_dual_light_setting);
        RecyclerView read = again.findViewById(R.id.acLightRecycler);
        // The reopened screen must show the timer area and the one timer, both read back from the
        // camera.
        Launcher.waitFor(() -> shown(again, R.id.acLightAddLayout) && read.getAdapter().getItemCount() == 1);
    }

    /** The row shows in a Chinese locale only, once the camera answers 0x817A. */
    @Test
    public void motionTrackingIsSwitchedOn() {
        Activity settings = settings().get();
        Activity tracker = open(settings, R.id.rl_motionflow);
        Launcher.waitFor(() -> camera.received.contains(0x817A));
        ((SwitchButton) tracker.findViewById(R.id.st_tracker)).setChecked(true);
        Launcher.waitFor(() -> camera.flowMotion == 1 && toasted(tracker, R.string.host_setting_success));
    }

    @Test
    public void sdCardIsFormattedAndCameraReset() {
        // A name other than "IPCAM" is set first, so the reset below can be seen to restore it.
        camera.name = "Porch";
        Activity maintain = open(settings().get(), R.id.rl_maintain);
        maintain.findViewById(R.id.tv_host_geshihua).performClick();
        confirm();
        Launcher.waitFor(() -> camera.recordings.isEmpty() && toasted(maintain, R.string.host_setting_formateing_success));
        maintain.findViewById(R.id.rl_reset).performClick();
        confirm();
        // The reset returns the camera to the name "IPCAM" and the password "123".
        Launcher.waitFor(() -> "IPCAM".equals(camera.name) && toasted(maintain, R.string.host_setting_success));
        assertEquals("123", camera.password);
    }

    @Test
    public void timeZoneIsSet() {
        Activity zones = open(settings().get(), R.id.rl_host_time_setting);
        ListView list = zones.findViewById(R.id.acTimeZoneList);
        // Row 14 of the zone list is chosen; the adapter then marks that row's map with "select" =
        // "1".
        list.performItemClick(list.getAdapter().getView(14, null, list), 14, 14);
        Launcher.waitFor(() -> "1".equals(((Map<?, ?>) list.getAdapter().getItem(14)).get("select")));
        // The zone sent to the camera is checked as the int read at offset 8 of its stored bytes,
        // which must be 2.
        assertEquals(2, ByteUtil.readInt(camera.timeZone, 8));
    }

    @Test
    public void settingsAskForTheRightCameraPasswordAgain() {
        // The account stores the camera with "wrong1" while the camera accepts only "right1", so
        // after sign-in the host sits at online == 3.
        camera = CameraJobsTest.camera("wrong1");
        CameraJobsTest.account(camera);
        camera.password = "right1";
        // Setting main here makes settings() skip its own sign-in and use this screen.
        main = (MainAC) Launcher.start();
        Launcher.waitFor(() -> host(camera.did) != null && host(camera.did).online == 3);
        CameraJobsTest.reloaded();
        Activity settings = settings().get();
        settings.findViewById(R.id.rl_host_recode_mode).performClick();
        // A wrong answer in the password dialog brings the wrong-password toast and leaves the
        // host at 3.
        CameraJobsTest.answerDialog("wrong2");
        Launcher.waitFor(() -> toasted(settings, R.string.connstus_wrong_password) && host(camera.did).online == 3);
        settings.findViewById(R.id.rl_host_recode_mode).performClick();
        CameraJobsTest.answerDialog("right1");
        // The right password brings the connected toast and moves the host to 2.
        Launcher.waitFor(() -> toasted(settings, R.string.connstus_connected) && host(camera.did).online == 2);
    }

    @Test
    public void refusedSetsAreReportedAndNotKept() {
        camera.recordMode = 0x10;
        camera.refuse.addAll(java.util.Arrays.asList(784, 33050, 880));
        Activity settings = settings().get();
        ((SwitchButton) settings.findViewById(R.id.switch_flip)).setChecked(true);
        Launcher.waitFor(() -> toasted(settings, R.string.host_setting_fail));
        // A refused flip must not leave picture_flip stored.
        assertFalse(Prefs.getBoolean3("picture_flip", false));

        Activity mode = open(settings, R.id.rl_host_recode_mode);
        Launcher.waitFor(() -> shown(mode, R.id.ibtn_record_mode_close));
        mode.findViewById(R.id.rl_record_full_time).performClick();
        Launcher.waitFor(() -> toasted(mode, R.string.host_setting_fail));
        assertEquals(0x10, camera.recordMode);
        Launcher.waitFor(() -> shown(mode, R.id.ibtn_record_mode_close) && !shown(mode, R.id.ibtn_record_mode_full));

        Activity volume = open(settings, R.id.rl_host_mic_setting);
        Launcher.waitFor(() -> "50".equals(text(volume, R.id.tv_mic)));
        ((SeekBar) volume.findViewById(R.id.seekbar_mic)).setProgress(80);
        volume.findViewById(R.id.mdTitleOther).performClick();
        Launcher.waitFor(() -> toasted(volume, R.string.host_setting_fail));
        assertEquals(50, camera.micVolume);
    }
}
