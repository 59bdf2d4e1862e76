package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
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
import org.robolectric.shadows.ShadowToast;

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
        // indexOf gives the first time each command reached camera.received, so 1287 must arrive
        // before 792.
        assertTrue(camera.received.indexOf(1287) < camera.received.indexOf(792));
        assertEquals(18, new STimeDay(camera.playing.utctime).hour);
        // drag the ruler from 18:45:30 back to 12:31:00 (the ruler shows 7200 s across its width at first)
        View ruler = live.findViewById(R.id.trv_time);
        // The product is an int and is then divided as a float. 18:45:30 is 67530 s and 12:31:00
        // is 45060 s, a gap of 22470 s. With 7200 s per width that is 22470 / 7200 ≈ 3.12 widths,
        // so a 100 px ruler gives dx ≈ 312 px. A positive dx drags toward earlier times.
        float dx = (18 * 3600 + 45 * 60 + 30 - (12 * 3600 + 31 * 60)) * ruler.getWidth() / 7200f;
        drag(ruler, dx);
        Launcher.waitFor(() -> new STimeDay(camera.playing.utctime).hour == 12);
    }

    /** E10: the day picker marks last month's recorded days (1287→1288); the picked day comes back {date, flag} and its recording plays. */
    @Test
    public void pickAnotherDay() {
        Activity live = watching();
        Calendar day = Calendar.getInstance();
        // The recording is set on the 10th of last month at hour 9. Its last argument, 1, is the
        // value the picker's flag array later reports for that day.
        day.add(Calendar.MONTH, -1);
        day.set(Calendar.DAY_OF_MONTH, 10);
        day.set(Calendar.HOUR_OF_DAY, 9);
        camera.addRecording(day.getTimeInMillis(), 40, 1);
        tap(live, R.id.ll_playback);
        // Playback must already be running, so the picker opens from the live view in playback
        // mode.
        Launcher.waitFor(() -> camera.playing != null);
        tap(live, R.id.ll_time_select);
        ActivityController<Activity> picker = forward(screen);
        // The recording is in the previous month, so the picker is stepped back one month before
        // its grid is read.
        tap(picker.get(), R.id.ibtn_preview_month);
        GridView grid = (GridView) ((ViewGroup) picker.get().findViewById(R.id.ll)).getChildAt(0);
        CalendarAdapter days = (CalendarAdapter) grid.getAdapter();
        // An entry starts with the year and two-digit month, then the day, each followed by a
        // comma. %<tm takes the month from the same Calendar as %tY, and the trailing comma stops
        // day 10 matching day 100-style prefixes.
        String tenth = String.format(Locale.US, "%tY-%<tm,10,", day);
        // The wait lasts until the 10th's entry ends in flag 1. That happens only once the
        // camera's answer for that month has marked the day.
        Launcher.waitFor(() -> position(days, tenth) >= 0 && days.getEntry(position(days, tenth)).equals(tenth + "1"));
        int pos = position(days, tenth);
        grid.performItemClick(days.getView(pos, null, grid), pos, pos);
        // The date comes back in %tF form, year-month-day. The flag array is indexed by day minus
        // one, so index 9 is the 10th.
        assertEquals(String.format(Locale.US, "%tF", day), shadowOf(picker.get()).getResultIntent().getStringExtra("date"));
        assertEquals(1, shadowOf(picker.get()).getResultIntent().getByteArrayExtra("flag")[9]);
        back(picker, screen);
        // Once the picker closes, the live view must play the recording of the picked day and show
        // that date in tv_time_select.
        Launcher.waitFor(() -> new STimeDay(camera.playing.utctime).day == 10);
        assertEquals(String.format(Locale.US, "%tF", day), text(live, R.id.tv_time_select));
    }

    /**
     * Linear scan that returns the first entry starting with the prefix, or -1 if none. The prefix
     * ends with a comma, so ",1," never matches the entry for day 10.
     */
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
        long[] at = todaysRecordings();
        // at[2] is the newest recording, the one eventList waits for before it opens the list.
        ActivityController<Activity> list = eventList(live, at[2]);
        // getEventCount is static, so it reports whichever event list screen was loaded last.
        Launcher.waitFor(() -> EventList00Activity.getEventCount() == 3);
        tap(list.get(), R.id.event_filter);
        ListView filters = shadowOf(list.get().getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_popwin_list);
        // todaysRecordings gives flags 1, 0, 1. Filter row 1 leaves two events, so it keeps the
        // recordings flagged 1.
        filters.performItemClick(filters.getAdapter().getView(1, null, filters), 1, 1);
        assertEquals(2, EventList00Activity.getEventCount());
        ActivityController<Activity> player = play(list, 0);
        // Row 0 is the newest event. startOf works in seconds, so at[2] is divided by 1000,
        // dropping its milliseconds.
        Launcher.waitFor(() -> camera.playing != null && startOf(camera.playing) == at[2] / 1000);
        SeekBar bar = player.get().findViewById(R.id.seekbar_playback);
        Launcher.waitFor(() -> bar.getProgress() > 0); // frames with their times went through the decoder
        // Calling start and stop around setProgress copies a user drag, so the listener treats 5
        // as a seek from the user.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(5);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Launcher.waitFor(() -> camera.playSeek == 5);
        tap(player.get(), R.id.tv_play_next);
        // With the middle recording filtered out, next goes from the newest event at[2] to the
        // oldest at[0], then previous returns to at[2].
        Launcher.waitFor(() -> startOf(camera.playing) == at[0] / 1000);
        tap(player.get(), R.id.tv_play_pre);
        Launcher.waitFor(() -> startOf(camera.playing) == at[2] / 1000);
    }

    /** E11's branches: nothing before the first event; a recording gone from the card ends the player. */
    @Test
    public void playerAtTheEdges() {
        Activity live = watching();
        long[] at = todaysRecordings();
        ActivityController<Activity> list = eventList(live, at[2]);
        Launcher.waitFor(() -> EventList00Activity.getEventCount() == 3);
        ActivityController<Activity> player = play(list, 0);
        Launcher.waitFor(() -> camera.playing != null && startOf(camera.playing) == at[2] / 1000);
        // The player is on the newest event, which is the first row, so there is nothing before it
        // and only the is_first_one toast appears.
        tap(player.get(), R.id.tv_play_pre);
        assertEquals(player.get().getString(R.string.is_first_one), ShadowToast.getTextOfLatestToast());
        // Clearing the card's recordings makes the next event fail to open. The player then shows
        // play_record_file_error and finishes.
        camera.recordings.clear();
        tap(player.get(), R.id.tv_play_next);
        Launcher.waitFor(() -> player.get().isFinishing());
        assertEquals(player.get().getString(R.string.play_record_file_error), ShadowToast.getTextOfLatestToast());
    }

    /** E9-E11's branches: today without recordings, a month without any (live view and event list), a picked day without any. */
    @Test
    public void daysWithoutRecordings() {
        Activity live = watching();
        // The only recording is on day 1 of this month, or day 2 if today is the 1st. Today
        // therefore has none, but the month does.
        camera.recordings.clear();
        Calendar other = Calendar.getInstance();
        int today = other.get(Calendar.DAY_OF_MONTH);
        other.set(Calendar.DAY_OF_MONTH, today == 1 ? 2 : 1);
        camera.addRecording(other.getTimeInMillis(), 30, 0);
        tap(live, R.id.ll_playback);
        Launcher.waitFor(() -> live.getString(R.string.live_day_no_record).equals(ShadowToast.getTextOfLatestToast()));
        tap(live, R.id.ll_time_select);
        ActivityController<Activity> picker = forward(screen);
        GridView grid = (GridView) ((ViewGroup) picker.get().findViewById(R.id.ll)).getChildAt(0);
        CalendarAdapter days = (CalendarAdapter) grid.getAdapter();
        // The prefix uses today's day number in the current month. For example, on the 15th it
        // ends ",15,", matching today's entry, which has no recording.
        int pos = position(days, String.format(Locale.US, "%tY-%<tm,%d,", other, today));
        grid.performItemClick(days.getView(pos, null, grid), pos, pos);
        assertEquals(live.getString(R.string.recode_no_recode_files), ShadowToast.getTextOfLatestToast());
        // A picked day without recordings only shows a toast, so the picker stays open until the
        // back key and back close it.
        assertFalse(picker.get().isFinishing());
        picker.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back(picker, screen);
        camera.recordings.clear();
        // With the card empty, the first tap leaves playback for live. The second asks again and
        // finds no recordings in the month at all.
        tap(live, R.id.ll_playback); // back to live
        tap(live, R.id.ll_playback);
        Launcher.waitFor(() -> live.getString(R.string.recode_no_recodes).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(camera.playing);
        ShadowToast.reset();
        tap(live, R.id.acRealFileLayout);
        // The event list opened from the live view must also come up empty, with the same
        // recode_no_recodes toast.
        forward(screen);
        Launcher.waitFor(() -> live.getString(R.string.recode_no_recodes).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, EventList00Activity.getEventCount());
    }

    /** The camera holds three recordings of today before now (alarm, schedule, alarm); their starts, oldest first. */
    long[] todaysRecordings() {
        camera.recordings.clear();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        // Only hour and minute are zeroed, so start keeps the current seconds and milliseconds.
        // elapsed is still the time since then.
        long start = midnight.getTimeInMillis(), elapsed = System.currentTimeMillis() - start;
        // The three starts fall at a quarter, half and three quarters of the time elapsed today.
        // For example, at 12:00 they are 03:00, 06:00 and 09:00.
        long[] at = {start + elapsed / 4, start + elapsed / 2, start + elapsed * 3 / 4};
        // 1 - i % 2 gives flags 1, 0, 1, matching the javadoc's alarm, schedule, alarm.
        for (int i = 0; i < 3; i++) camera.addRecording(at[i], 20, 1 - i % 2);
        return at;
    }

    /** From the live view: playback (the newest of the day plays), then the event list. */
    ActivityController<Activity> eventList(Activity live, long newest) {
        tap(live, R.id.ll_playback);
        // %tT gives a fixed-width HH:mm:ss time, so string compareTo orders times correctly. A
        // greater tv_time means the newest recording is playing and its clock has moved.
        String newestAt = String.format(Locale.US, "%tT", newest);
        Launcher.waitFor(() -> text(live, R.id.tv_time).compareTo(newestAt) > 0);
        tap(live, R.id.acRealFileLayout);
        return forward(screen);
    }

    /** Taps the event list's row and opens the player. */
    static ActivityController<Activity> play(ActivityController<Activity> list, int row) {
        ListView events = list.get().findViewById(R.id.ls_event);
        // The ListView wraps its adapter in a HeaderViewListAdapter. Unwrapping it makes row 0 the
        // first event rather than a header.
        ListAdapter rows = ((HeaderViewListAdapter) events.getAdapter()).getWrappedAdapter();
        // getView builds a new row that is not attached to the list. The click goes to the row
        // view itself, not through ListView item clicks.
        rows.getView(row, null, events).performClick();
        return forward(list);
    }

    static long startOf(SAvEvent e) {
        // STimeDay gives milliseconds, and dividing by 1000 puts it in the same seconds the tests
        // compare against.
        return new STimeDay(e.utctime).getTimeInMillis() / 1000;
    }

    static void drag(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        // A down at x 0, a move to dx and an up at dx, each 100 ms apart at y 10, make one
        // horizontal drag of dx pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, dx, 10, 0));
    }
}
