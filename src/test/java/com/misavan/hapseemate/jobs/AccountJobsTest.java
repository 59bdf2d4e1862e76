/*
 * Runs each account job end to end. The app is started with Launcher, the test types into and
 * clicks the views of whichever fragment is on top, and it waits on the main looper for the
 * server's answers. top() reads the view of the top BaseFM, while top(type) and toast() wait for
 * the fragment or toast that shows an answer came. confirm() presses a button in a dialog owned by
 * a given activity, and after() follows the next started activity. Backend.control switches the
 * server's behaviour, and accounts get fresh names from Backend.newAccount.
 */
package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.DeleteResultAC;
import com.misavan.hapseemate.ac.ForceAC;
import com.misavan.hapseemate.ac.LoginAC;
import com.misavan.hapseemate.ac.MainAC;
import com.misavan.hapseemate.fm.login.LoginFM;
import com.misavan.hapseemate.fm.me.AccountFM;
import com.misavan.hapseemate.fm.me.MeFM;
import com.misavan.hapseemate.fm.other.KeyFM;
import com.misavan.hapseemate.fm.other.RegisterFM;
import com.misavan.hapseemate.ui.other.BaseFM;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.net2.AesCipher;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account jobs (A1, A2, A5-A12) from the launcher through the app's screens to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Password given to every new account; NEW_KEY is set by the reset and change flows and serves
     * as the wrong password in serverRefusalsAreShown.
     */
    private static final String KEY = "abc12345";
    private static final String NEW_KEY = "xyz67890";

    @Test
    public void a1StartWithATokenChecksItAndKeepsTheAccount() {
        String account = Backend.newAccount(KEY);
        Backend.signIn(account, KEY);
        // Emptied so the wait below proves the app wrote the account back after checking the
        // token.
        Prefs.putString("user_email", "");
        Activity main = Launcher.start();
        assertEquals(MainAC.class, main.getClass());
        Launcher.waitFor(() -> account.equals(Prefs.getString("user_email", "")));
        assertTrue(ViewUtil.display.isLoggedIn());
    }

    @Test
    public void a2ForceGateHoldsOnTheServersAnswer() {
        try {
            // ver 3 with a message must hold the gate, showing the tip and hiding the button.
            Backend.control("force?ver=3&massage=Back+at+noon");
            // Preset to 2; after the ver 2 round it must still read 2.
            Prefs.putInt("p_force", 2);
            Activity gate = Launcher.start();
            assertEquals(ForceAC.class, gate.getClass());
            TextView tip = gate.findViewById(R.id.acForceTip);
            Launcher.waitFor(() -> tip.isShown() && "Back at noon".equals(tip.getText().toString()));
            assertEquals(View.GONE, gate.findViewById(R.id.acForceSure).getVisibility());

            // With ver 2 the gate shows its button instead.
            Backend.control("force?ver=2");
            Activity update = Launcher.start();
            assertEquals(ForceAC.class, update.getClass());
            Launcher.waitFor(() -> update.findViewById(R.id.acForceSure).isShown());
            assertEquals(2, Prefs.getInt("p_force", 0));

            Backend.control("force?ver=1");
            Activity open = Launcher.start();
            // With ver 1 the start may still pass through ForceAC; if so, the activity it starts
            // next is followed, and either way the end must be LoginAC.
            assertEquals(LoginAC.class, (open instanceof ForceAC ? after(open) : open).getClass());
        } finally {
            // Runs even when an assertion fails, so the force setting isn't left at a later value
            // for the next tests.
            Backend.control("force?ver=0");
        }
    }

    @Test
    public void a5SignInLandsOnMain() {
        String account = Backend.newAccount(KEY);
        Activity login = Launcher.start();
        // The eye button must switch the key field to the exact visible-password input type.
        click(top(login), R.id.fmLoginKeyEye);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                ((EditText) top(login).findViewById(R.id.fmLoginKey)).getInputType());
        signIn(login, account, KEY);
        assertEquals(MainAC.class, after(login).getClass());
    }

    @Test
    public void a6RegisterWithTheCodeThenSignedIn() {
        // nanoTime makes the address unique, so repeated runs don't meet an existing account.
        String account = "r" + System.nanoTime() + "@mail.example";
        Activity login = Launcher.start();
        click(top(login), R.id.fmLoginRegister);
        View form = enterCode(login, account);
        // Only the register path clicks fmRegisterCheck before Sure; the reset path in a7 doesn't.
        form.findViewById(R.id.fmRegisterCheck).performClick();
        click(form, R.id.fmRegisterSure);
        // A new account isn't asked for an old key, hence null.
        newKey(login, null, KEY);
        assertEquals(MainAC.class, after(login).getClass());
    }

    @Test
    public void a7ResetAForgottenPasswordThenSignIn() {
        String account = Backend.newAccount(KEY);
        Activity login = Launcher.start();
        click(top(login), R.id.fmLoginForget);
        click(enterCode(login, account), R.id.fmRegisterSure);
        newKey(login, null, NEW_KEY);
        // Waits for the login form to return before signing in with the new key.
        top(login, LoginFM.class);
        signIn(login, account, NEW_KEY);
        assertEquals(MainAC.class, after(login).getClass());
    }

    @Test
    public void a8ExpiredTokenLeadsToTheLoginScreen() {
        Activity main = signedIn(Backend.newAccount(KEY));
        // Expires the token of the signed-in account, whose name is read from user_email.
        Backend.control("expire?account=" + Prefs.getString("user_email", ""));
        // Switching tabs, News then Camera, is what brings up the expiry dialog here, which is
        // pressed with tv_ok.
        main.findViewById(R.id.mdBarNews).performClick();
        main.findViewById(R.id.mdBarCamera).performClick();
        assertEquals(LoginAC.class, after(confirm(R.id.tv_ok, main)).getClass());
    }

    @Test
    public void a9BindAPhoneWithItsCode() {
        // Eleven digits: 1, then the last ten digits of nanoTime zero padded; e.g. a nanoTime
        // ending in 0000004567 gives 10000004567.
        String phone = String.format("1%010d", System.nanoTime() % 10000000000L);
        Activity account = openAccount(Backend.newAccount(KEY));
        click(top(account), R.id.fmAccountPhoneNew);
        click(enterCode(account, phone), R.id.fmRegisterSure);
        View page = top(account, AccountFM.class);
        assertEquals(phone, ((TextView) page.findViewById(R.id.fmAccountPhoneContent)).getText().toString());
        // The bound phone is then used as a sign-in name with the same key.
        Backend.signIn(phone, KEY);
    }

    @Test
    public void a10ChangeThePassword() {
        String name = Backend.newAccount(KEY);
        Activity account = openAccount(name);
        click(top(account), R.id.fmAccountKey);
        newKey(account, KEY, NEW_KEY);
        // The change is confirmed in a dialog before the account page returns.
        confirm(R.id.dlSureYes, account);
        top(account, AccountFM.class);
        // Signs in with NEW_KEY, the password just set.
        Backend.signIn(name, NEW_KEY);
    }

    @Test
    public void a11LogOut() {
        Activity account = openAccount(Backend.newAccount(KEY));
        click(top(account), R.id.fmAccountLogout);
        assertEquals(LoginAC.class, after(confirm(R.id.dlSureYes, account)).getClass());
        // Logging out must empty the stored token.
        assertEquals("", Prefs.getString("token", ""));
    }

    @Test
    public void a12DeleteTheAccount() {
        String name = Backend.newAccount(KEY);
        Activity account = openAccount(name);
        click(top(account), R.id.fmAccountSafe);
        Activity safe = after(account);
        // The safety page leads to the delete page, whose button asks for confirmation before
        // DeleteResultAC opens.
        safe.findViewById(R.id.acSafeSure).performClick();
        Activity delete = after(safe);
        delete.findViewById(R.id.acDeleteSure).performClick();
        assertEquals(DeleteResultAC.class, after(confirm(R.id.dlSureYes, delete)).getClass());
        // Posts a login for the deleted account straight to the server with the encrypted key; the
        // status must be -2.
        assertEquals("-2", Backend.status(Backend.post("https://account.example/user/login.html", login(name, KEY), null)));
    }

    /** The server's refusals the screens handle: wrong password, account exists, wrong code, token expired. */
    @Test
    public void serverRefusalsAreShown() {
        String account = Backend.newAccount(KEY);
        Activity login = Launcher.start();
        // Wrong password: expects the error toast and the warning under the key field.
        signIn(login, account, NEW_KEY);
        toast(login, R.string.user_name_or_password_invalid);
        assertTrue(top(login).findViewById(R.id.fmLoginKeyWarn).isShown());

        click(top(login), R.id.fmLoginRegister);
        View form = top(login, RegisterFM.class);
        type(form, R.id.fmRegisterAccount, account);
        // Requesting a code for an existing account brings up a dialog instead of the sent toast,
        // which is closed with dlSureYes.
        click(form, R.id.fmRegisterTime);
        confirm(R.id.dlSureYes, login);
        click(top(login, LoginFM.class), R.id.fmLoginForget);
        form = enterCode(login, account);
        // Always types a code other than the real one: 111111 when the server sent 000000,
        // otherwise 000000.
        type(form, R.id.fmRegisterCode, "000000".equals(Backend.code(account)) ? "111111" : "000000");
        click(form, R.id.fmRegisterSure);
        toast(login, R.string.verification_code_error);

        Activity page = openAccount(account);
        // With the token expired, confirming the password change must lead to the login screen.
        Backend.control("expire?account=" + account);
        click(top(page), R.id.fmAccountKey);
        newKey(page, KEY, NEW_KEY);
        assertEquals(LoginAC.class, after(confirm(R.id.dlSureYes, page)).getClass());
    }

    /** Signed in before: the start lands on the main screen. */
    private static Activity signedIn(String account) {
        Backend.signIn(account, KEY);
        return Launcher.start();
    }

    /** The account page: Me tab, then its header. */
    private static Activity openAccount(String account) {
        Activity main = signedIn(account);
        main.findViewById(R.id.mdBarMe).performClick();
        // fmMeBg is the Me page's header; the activity its click starts is followed and returned.
        click(top(main, MeFM.class), R.id.fmMeBg);
        return after(main);
    }

    /** On RegisterFM: the account typed, a code requested, and the code the server sent typed in. */
    private static View enterCode(Activity activity, String account) {
        View form = top(activity, RegisterFM.class);
        type(form, R.id.fmRegisterAccount, account);
        click(form, R.id.fmRegisterTime);
        // Waits for the sent toast before asking Backend for the code, so the code exists by then.
        toast(activity, R.string.vf_send_ok);
        type(form, R.id.fmRegisterCode, Backend.code(account));
        return form;
    }

    /** On KeyFM: the old key (when asked), the new one twice, then the button. */
    private static void newKey(Activity activity, String old, String key) {
        View keys = top(activity, KeyFM.class);
        if (old != null) type(keys, R.id.fmKeyOld, old);
        type(keys, R.id.fmKeyOnce, key);
        type(keys, R.id.fmKeyTwice, key);
        click(keys, R.id.fmKeySure);
    }

    /** Waits for the activity's dialog with the button (screens of earlier tests may still show theirs), presses it, returns the activity. */
    private static Activity confirm(int button, Activity activity) {
        // A one-element array lets the lambda store the dialog; the scan keeps the last match, and
        // only dialogs still showing count.
        Dialog[] shown = {null};
        Launcher.waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && owner(d) == activity && d.findViewById(button) != null) shown[0] = d;
            }
            return shown[0] != null;
        });
        shown[0].findViewById(button).performClick();
        return activity;
    }

    private static Context owner(Dialog dialog) {
        // A dialog's context is often a wrapper around the activity, so base contexts are
        // unwrapped until an Activity or a non-wrapper is reached; the caller compares the result
        // by identity.
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context;
    }

    private static Map<String, String> login(String account, String key) {
        Map<String, String> params = Backend.form("name", account);
        // The key is sent encrypted with encryptSecondary, the same way the login screen sends it.
        params.put("pwd", AesCipher.encryptSecondary(key));
        return params;
    }

    private static void signIn(Activity login, String account, String key) {
        View form = top(login);
        type(form, R.id.fmLoginAccount, account);
        type(form, R.id.fmLoginKey, key);
        click(form, R.id.fmLoginSure);
    }

    /** The view of the shown fragment on top of the activity's stack. */
    private static View top(Activity activity) {
        // Idles the main looper first so pending fragment transactions and posted work are done;
        // requireView throws if the top fragment has no view.
        shadowOf(Looper.getMainLooper()).idle();
        return BaseFM.Companion.topOf(((AppCompatActivity) activity).getSupportFragmentManager()).requireView();
    }

    /** Waits until the fragment of the given type is on top (the server answered), and returns its view. */
    private static View top(Activity activity, Class<? extends BaseFM> type) {
        // isInstance is false for null, so an empty fragment stack just keeps the wait going.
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
        // Only the latest toast's text is compared with the string resource.
        Launcher.waitFor(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the app starts the next screen, then follows it (and what it starts) to where it lands. */
    private static Activity after(Activity from) {
        Intent[] next = {null};
        Launcher.waitFor(() -> {
            // Each call takes one intent off the queue; implicit ones are consumed and dropped,
            // and the wait ends at the first intent with a component.
            Intent intent = shadowOf(from.getApplication()).getNextStartedActivity();
            next[0] = intent != null && intent.getComponent() != null ? intent : next[0];
            return next[0] != null;
        });
        return Launcher.follow(next[0]);
    }
}
