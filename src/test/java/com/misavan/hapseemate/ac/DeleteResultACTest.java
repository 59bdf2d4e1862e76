/*
 * Opens the page with setupActivity, which takes it from create to resume, clicks its confirm
 * button and checks that the activity is finishing.
 */
package com.misavan.hapseemate.ac;

import static org.junit.Assert.assertTrue;


import com.misavan.hapseemate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A12: the "account deleted" page closes from its button. */
@RunWith(RobolectricTestRunner.class)
public class DeleteResultACTest {

    @Test
    public void buttonClosesThePage() {
        DeleteResultAC page = Robolectric.setupActivity(DeleteResultAC.class);
        page.findViewById(R.id.acDeleteResultSure).performClick();
        assertTrue(page.isFinishing());
    }
}
