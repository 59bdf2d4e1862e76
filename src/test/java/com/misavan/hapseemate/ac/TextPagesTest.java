/*
 * Opens each text page in turn and compares its text view with the string resource it should show.
 */
package com.misavan.hapseemate.ac;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.misavan.hapseemate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A4 and B5: the legal pages and the product introduction show their text. */
@RunWith(RobolectricTestRunner.class)
public class TextPagesTest {

    @Test
    public void pagesShowTheirText() {
        check(PrivacyPolicyActivity.class, R.string.ac_privacy_policy_text);
        check(UserAgreementActivity.class, R.string.ac_user_agreement_text);
        check(PushPrivacyAC.class, R.string.ac_push_privacy_text);
        check(Product_Introduction.class, R.string.ac_product_introduction_text);
    }

    /**
     * Every page must use the shared id acTextPageText; a page without it gives a null view, and
     * the test fails with a NullPointerException.
     */
    private static void check(Class<? extends Activity> page, int text) {
        Activity activity = Robolectric.setupActivity(page);
        TextView view = activity.findViewById(R.id.acTextPageText);
        assertEquals(activity.getString(text), view.getText().toString());
    }
}
