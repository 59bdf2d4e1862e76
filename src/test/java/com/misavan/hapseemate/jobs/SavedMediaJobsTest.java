/*
 * Checks how the Save tab finds photos and videos saved under the app's external files folder.
 * Files are written with saved() before the main screen opens, then SaveFM's static photos() and
 * videos() lists are polled until the scan fills them. days() flattens each photo group into a
 * "day [names]" string, so a whole grouping and its order can be compared in one assertion. The
 * tests also open, share and delete items, check that both the file and the list change, and check
 * which folder and file names are listed at all.
 */
package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.MainAC;
import com.misavan.hapseemate.ac.PicAC;
import com.misavan.hapseemate.ac.VideoPalyActivity;
import com.misavan.hapseemate.fm.save.SaveFM;
import com.misavan.own.box.DateUtil;
import com.misavan.own.md.mate.PhotoMate;
import com.misavan.own.md.mate.VideoMate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Saved photos and videos on the Save tab (jobs J1, J2). */
@RunWith(RobolectricTestRunner.class)
public class SavedMediaJobsTest {
    /**
     * NOW is fixed once, so every file name and day label built from it in a test agree. DAY is 24
     * hours in milliseconds.
     */
    private static final long NOW = System.currentTimeMillis(), DAY = 86_400_000L;

    @After
    public void endProcess() {
        Launcher.endProcess();
    }

    /** A file as the live view saves it: the app's files folder, the camera's folder, then image/ or video/. */
    private static File saved(String folder, String kind, String name) throws IOException {
        // getExternalFilesDir(null) is the app's own external files folder, the root that SaveFM
        // scans.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), folder + "/" + kind + "/" + name);
        // The mkdirs result is not checked because the folder may already exist. createNewFile
        // must return true, so a file left over from before fails here.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        return file;
    }

    private static MainAC saveTab() {
        MainAC main = MainJobsTest.main();
        MainJobsTest.click(main, R.id.mdBarSave);
        return main;
    }

    private static List<String> days() {
        List<String> days = new ArrayList<>();
        for (PhotoMate day : new ArrayList<>(SaveFM.Companion.photos())) {
            List<String> names = new ArrayList<>();
            for (VideoMate m : day.mates) names.add(m.name);
            // Each day becomes its label plus List.toString of its names, for example "<day>
            // [Door_1.png, Door_0.png]".
            days.add(day.time + " " + names);
        }
        return days;
    }

    private static String day(long time) {
        // Labels are built with the app's own DateUtil, so they match the group times SaveFM
        // shows.
        return DateUtil.formatDay(new Date(time));
    }

    @Test
    public void photosGroupedByDayOpenShareAndDelete() throws IOException {
        // Two photos from today, one second apart in one folder, and one photo from a day earlier
        // in another folder should make two day groups, newest first both across and within
        // groups.
        File newest = saved("AIOT-000001-ABCDE", "image", "Door_" + NOW + ".png");
        saved("AIOT-000001-ABCDE", "image", "Door_" + (NOW - 1000) + ".png");
        saved("MATE-000002-ABCDE", "image", "Yard_" + (NOW - DAY) + ".png");
        MainAC main = saveTab();
        Launcher.waitFor(() -> SaveFM.Companion.photos().size() == 2);
        assertEquals(List.of(day(NOW) + " [Door_" + NOW + ".png, Door_" + (NOW - 1000) + ".png]",
                day(NOW - DAY) + " [Yard_" + (NOW - DAY) + ".png]"), days());

        // The first list row is today's group, and the first cell of its grid is its newest photo.
        GridView today = ((ListView) main.findViewById(R.id.fmSavePhotoList)).getChildAt(0).findViewById(R.id.mdSavePhotoGrid);
        today.getChildAt(0).performClick();
        PicAC pic = (PicAC) Launcher.next(main);
        // The viewer's texts include "Door", the camera name taken from the part of the file name
        // before the underscore.
        assertTrue(Launcher.texts(pic).contains("Door"));
        MainJobsTest.click(pic, R.id.mdTitleOther);
        Intent chooser = shadowOf(pic).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Sharing starts a chooser whose EXTRA_INTENT is an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        MainJobsTest.click(pic, R.id.acPicDelete);
        // The delete only happens after tv_ok is confirmed. It removes the file and closes the
        // viewer, and the list then loses just that photo.
        MainJobsTest.click(ShadowDialog.getLatestDialog(), R.id.tv_ok);
        assertFalse(newest.exists());
        assertTrue(pic.isFinishing());
        Launcher.waitFor(() -> days().equals(List.of(day(NOW) + " [Door_" + (NOW - 1000) + ".png]",
                day(NOW - DAY) + " [Yard_" + (NOW - DAY) + ".png]")));
    }

    @Test
    public void videosListNewestFirstPlayAndDelete() throws IOException {
        saved("AIOT-000001-ABCDE", "video", "Door_" + (NOW - DAY) + ".mp4");
        File newest = saved("ZSYAS-000003-ABCDE", "video", "Hall_" + NOW + ".mp4");
        MainAC main = saveTab();
        MainJobsTest.click(main, R.id.fmSaveVideo);
        // The video button switches the Save pager to page 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.fmSavePager)).getCurrentItem());
        Launcher.waitFor(() -> SaveFM.Companion.videos().size() == 2);
        // The newest video comes first, so "Hall", from the file saved at NOW, leads the list.
        assertEquals("Hall", SaveFM.getVideoBean(0).camName);

        RecyclerView list = main.findViewById(R.id.fmSaveVideoRecycler);
        list.getChildAt(0).performClick();
        VideoPalyActivity player = (VideoPalyActivity) Launcher.next(main);
        // The player gets the saved file's own path.
        assertEquals(newest.getPath(), shadowOf((VideoView) player.findViewById(R.id.acVideoPlayView)).getVideoPath());

        // fmSaveAction switches the list to selection mode, so the same row tap now selects
        // instead of playing, and the hint shows a count of 1.
        MainJobsTest.click(main, R.id.fmSaveAction);
        list.getChildAt(0).performClick();
        assertEquals(main.getString(R.string.fm_save_video_select, 1), ((TextView) main.findViewById(R.id.fmSaveHint)).getText().toString());
        MainJobsTest.click(main, R.id.fmSaveDeleteLayout);
        MainJobsTest.click(ShadowDialog.getLatestDialog(), R.id.dlSureYes);
        // Deletion is polled because it finishes later. After it, only the older "Door" video
        // remains.
        Launcher.waitFor(() -> !newest.exists());
        assertEquals(1, SaveFM.Companion.videos().size());
        assertEquals("Door", SaveFM.getVideoBean(0).camName);
    }

    @Test
    public void savedFileRulesOnlyCameraFoldersAndTheirOwnFiles() throws IOException {
        // Of these files, only two are expected to be listed: "Door_" + NOW + ".png" among the
        // photos and the Door_CLOUD_ video among the videos. Names without a number, names with
        // the ke_ prefix, .jpg files and anything in OTHER folders are all left out.
        saved("AIOT-000001-ABCDE", "image", "Door_" + NOW + ".png");
        saved("AIOT-000001-ABCDE", "image", "Door_snapshot.png");
        saved("AIOT-000001-ABCDE", "image", "ke_Door_" + NOW + ".png");
        saved("AIOT-000001-ABCDE", "image", "Door_" + NOW + ".jpg");
        saved("OTHER-000001", "image", "Else_" + NOW + ".png");
        saved("AIOT-000001-ABCDE", "video", "Door_CLOUD_" + NOW + ".mp4");
        saved("AIOT-000001-ABCDE", "video", "ke_Door_" + NOW + ".mp4");
        saved("OTHER-000001", "video", "Else_" + NOW + ".mp4");
        saveTab();
        Launcher.waitFor(() -> !SaveFM.Companion.photos().isEmpty() && !SaveFM.Companion.videos().isEmpty());
        assertEquals(List.of(day(NOW) + " [Door_" + NOW + ".png]"), days());
        assertEquals(1, SaveFM.getVideoListSize());
        assertEquals("Door", SaveFM.getVideoBean(0).camName);
        // The CLOUD part of the name is read as mode 1. The number after it becomes the video's
        // time, equal to NOW.
        assertEquals(1, SaveFM.getVideoBean(0).mode); // a cloud download
        assertEquals(NOW, SaveFM.getVideoBean(0).time);
    }
}
