package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.EventList00Activity;
import com.misavan.hapseemate.ui.adapter.old.CalendarAdapter;
import com.tutk.IOTC.AVIOCTRLDEFs.SAvEvent;
import com.tutk.IOTC.AVIOCTRLDEFs.STimeDay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.Locale;

/** Jobs E9-E11: the camera's SD-card recordings, from the live view. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest extends LiveView {

    /** E9: playback asks the month (1287→1288) and the day (792→793), draws the ruler, plays the newest; a drag plays another. */
    @Test
    public void playBackADay() {
        Activity live = watching();
        tap(live, R.id.ll_playback);
        // today's recordings (stand-in: 08:00, 12:30, 18:45:30): the newest plays and its frames move the time on
        Launcher.waitFor(() -> text(live, R.id.tv_time).startsWith("18:45:3") && !text(live, R.id.tv_time).equals("18:45:30"));
        assertTrue(camera.received.indexOf(1287) < camera.received.indexOf(792));
        assertEquals(18, new STimeDay(camera.playing.utctime).hour);
        // drag the ruler from 18:45:30 back to 12:31:00 (the ruler shows 7200 s across its width at first)
        View ruler = live.findViewById(R.id.trv_time);
        float dx = (18 * 3600 + 45 * 60 + 30 - (12 * 3600 + 31 * 60)) * ruler.getWidth() / 7200f;
        drag(ruler, dx);
        Launcher.waitFor(() -> new STimeDay(camera.playing.utctime).hour == 12);
    }

    /** E10: the day picker marks last month's recorded days (1287→1288); the picked day comes back {date, flag} and its recording plays. */
    @Test
    public void pickAnotherDay() {
        Activity live = watching();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, -1);
        day.set(Calendar.DAY_OF_MONTH, 10);
        day.set(Calendar.HOUR_OF_DAY, 9);
        camera.addRecording(day.getTimeInMillis(), 40, 1);
        tap(live, R.id.ll_playback);
        Launcher.waitFor(() -> camera.playing != null);
        tap(live, R.id.ll_time_select);
        ActivityController<Activity> picker = forward(screen);
        tap(picker.get(), R.id.ibtn_preview_month);
        GridView grid = (GridView) ((ViewGroup) picker.get().findViewById(R.id.ll)).getChildAt(0);
        CalendarAdapter days = (CalendarAdapter) grid.getAdapter();
        String tenth = String.format(Locale.US, "%tY-%<tm,10,", day);
        Launcher.waitFor(() -> position(days, tenth) >= 0 && days.getEntry(position(days, tenth)).equals(tenth + "1"));
        int pos = position(days, tenth);
        grid.performItemClick(days.getView(pos, null, grid), pos, pos);
        assertEquals(String.format(Locale.US, "%tF", day), shadowOf(picker.get()).getResultIntent().getStringExtra("date"));
        assertEquals(1, shadowOf(picker.get()).getResultIntent().getByteArrayExtra("flag")[9]);
        back(picker, screen);
        Launcher.waitFor(() -> new STimeDay(camera.playing.utctime).day == 10);
        assertEquals(String.format(Locale.US, "%tF", day), text(live, R.id.tv_time_select));
    }

    static int position(CalendarAdapter days, String prefix) {
        for (int i = 0; i < days.getCount(); i++) {
            if (days.getEntry(i).startsWith(prefix)) return i;
        }
        return -1;
    }

    /** E11: the event list pages through today (792→793), filters alarms, plays one (794→795), seeks and steps to the next and back. */
    @Test
    public void eventListAndOneEvent() {
        Activity live = watching();
        camera.recordings.clear();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        long start = midnight.getTimeInMillis(), elapsed = System.currentTimeMillis() - start;
        for (int i = 1; i <= 3; i++) camera.addRecording(start + elapsed * i / 4, 20, i % 2); // alarm, schedule, alarm
        long newest = start + elapsed * 3 / 4, oldest = start + elapsed / 4;
        tap(live, R.id.ll_playback);
        String newestAt = String.format(Locale.US, "%tT", newest);
        Launcher.waitFor(() -> text(live, R.id.tv_time).compareTo(newestAt) > 0); // the day's newest recording plays
        tap(live, R.id.acRealFileLayout);
        ActivityController<Activity> list = forward(screen);
        Launcher.waitFor(() -> EventList00Activity.getEventCount() == 3);
        tap(list.get(), R.id.event_filter);
        ListView filters = shadowOf(list.get().getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popwin_list);
        filters.performItemClick(filters.getAdapter().getView(1, null, filters), 1, 1);
        assertEquals(2, EventList00Activity.getEventCount());
        ListView events = list.get().findViewById(R.id.ls_event);
        ListAdapter rows = ((HeaderViewListAdapter) events.getAdapter()).getWrappedAdapter();
        rows.getView(0, null, events).performClick();
        ActivityController<Activity> player = forward(list);
        Launcher.waitFor(() -> camera.playing != null && startOf(camera.playing) == newest / 1000);
        SeekBar bar = player.get().findViewById(R.id.seekbar_playback);
        Launcher.waitFor(() -> bar.getProgress() > 0); // frames with their times went through the decoder
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(5);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Launcher.waitFor(() -> camera.playSeek == 5);
        tap(player.get(), R.id.tv_play_next);
        Launcher.waitFor(() -> startOf(camera.playing) == oldest / 1000);
        tap(player.get(), R.id.tv_play_pre);
        Launcher.waitFor(() -> startOf(camera.playing) == newest / 1000);
    }

    static long startOf(SAvEvent e) {
        return new STimeDay(e.utctime).getTimeInMillis() / 1000;
    }

    static void drag(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, dx, 10, 0));
    }
}
