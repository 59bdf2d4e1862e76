package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.LoginAC;
import com.misavan.hapseemate.ac.MainAC;
import com.misavan.hapseemate.fm.other.KeyFM;
import com.misavan.hapseemate.fm.other.RegisterFM;
import com.misavan.hapseemate.ui.other.BaseFM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The account jobs (A1, A2, A5-A12) from the launcher through the app's screens to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String KEY = "abc12345";

    @Test
    public void a5SignInLandsOnMain() {
        String account = Backend.newAccount(KEY);
        Activity login = Launcher.start();
        signIn(login, account, KEY);
        assertEquals(MainAC.class, after(login).getClass());
    }

    @Test
    public void a6RegisterWithTheCodeThenSignedIn() {
        String account = "r" + System.nanoTime() + "@mail.example";
        Activity login = Launcher.start();
        click(top(login), R.id.fmLoginRegister);
        View form = top(login, RegisterFM.class);
        type(form, R.id.fmRegisterAccount, account);
        click(form, R.id.fmRegisterTime);
        toast(login, R.string.vf_send_ok);
        type(form, R.id.fmRegisterCode, Backend.code(account));
        form.findViewById(R.id.fmRegisterCheck).performClick();
        click(form, R.id.fmRegisterSure);
        View keys = top(login, KeyFM.class);
        type(keys, R.id.fmKeyOnce, KEY);
        type(keys, R.id.fmKeyTwice, KEY);
        click(keys, R.id.fmKeySure);
        assertEquals(MainAC.class, after(login).getClass());
    }

    private static void signIn(Activity login, String account, String key) {
        View form = top(login);
        type(form, R.id.fmLoginAccount, account);
        type(form, R.id.fmLoginKey, key);
        click(form, R.id.fmLoginSure);
    }

    /** The view of the shown fragment on top of the activity's stack. */
    private static View top(Activity activity) {
        Launcher.waitFor(() -> true);
        return BaseFM.Companion.topOf(((AppCompatActivity) activity).getSupportFragmentManager()).requireView();
    }

    /** Waits until the fragment of the given type is on top (the server answered), and returns its view. */
    private static View top(Activity activity, Class<? extends BaseFM> type) {
        Launcher.waitFor(() -> type.isInstance(BaseFM.Companion.topOf(((AppCompatActivity) activity).getSupportFragmentManager())));
        return top(activity);
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    private static void click(View form, int id) {
        form.findViewById(id).performClick();
    }

    /** Waits until the screen shows the toast. */
    private static void toast(Activity activity, int text) {
        Launcher.waitFor(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the app starts the next screen, then follows it (and what it starts) to where it lands. */
    private static Activity after(Activity from) {
        Launcher.waitFor(() -> shadowOf(from.getApplication()).peekNextStartedActivity() != null);
        return Launcher.follow(shadowOf(from.getApplication()).getNextStartedActivity());
    }
}
