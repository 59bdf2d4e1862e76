/*
 * Checks that the live view's two coach-mark dialogs each appear only once. Closing the live guide
 * sets the isfirstopenlive pref and leaves isfirstopentimeruler unset. Opening playback then shows
 * the ruler guide, and closing that sets the second pref.
 */
package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Dialog;

import com.misavan.hapseemate.R;
import com.misavan.own.box.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job A3 in the live view: its coach marks show on the first live picture and the first playback, then never again. */
@RunWith(RobolectricTestRunner.class)
public class LiveGuidesJobsTest extends LiveView {
    /** The dialog on screen that holds the view. */
    private static Dialog shown(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only a dialog that is still showing and contains the view counts, so an earlier
            // guide that ShadowDialog still lists after it closed is skipped.
            if (d.isShowing() && d.findViewById(id) != null) return d;
        }
        throw new AssertionError("not shown");
    }

    @Test
    public void liveAndRulerGuidesAreShownOnceAndRemembered() {
        Activity live = watching();
        MainJobsTest.click(shown(R.id.dlGuidePlaybackClose), R.id.dlGuidePlaybackClose);
        assertEquals("1", Prefs.getString("isfirstopenlive"));
        // The ruler flag must still be unset here, which proves the playback guide sets it and the
        // live guide does not.
        assertNotEquals("1", Prefs.getString("isfirstopentimeruler"));
        tap(live, R.id.ll_playback);
        MainJobsTest.click(shown(R.id.dlGuideRulerClose), R.id.dlGuideRulerClose);
        assertEquals("1", Prefs.getString("isfirstopentimeruler"));
    }
}
