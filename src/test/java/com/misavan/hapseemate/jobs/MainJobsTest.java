/*
 * Drives the app under Robolectric through its first-run guides and consent dialog, the main
 * screen's tabs and back handling, the Me tab's settings, about, help and product screens, a
 * camera's notification tip, and the app's sync and account services. Most tests start the app
 * with Launcher, act with performClick followed by a one-second idle of the main looper, and reach
 * each newly started screen with Launcher.next. Prefs values, toasts and dialog texts show what
 * the app did and kept. Launcher.endProcess runs after every test, and one test also calls it
 * midway so that its next Launcher.start counts as a later start of the app.
 */
package com.misavan.hapseemate.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import androidx.recyclerview.widget.RecyclerView;
import com.misavan.hapseemate.ac.PushTipAC;
import com.misavan.hapseemate.io.TempAccountProvider;
import com.misavan.hapseemate.io.TempAuthService;
import com.misavan.hapseemate.io.TempSyncService;
import com.misavan.own.app.OWN;
import com.p2p.pppp_api.StandInCamera;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.kyleduo.switchbutton.SwitchButton;
import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.AboutAC;
import com.misavan.hapseemate.ac.AddModeAC;
import com.misavan.hapseemate.ac.HelpAndFeedback;
import com.misavan.hapseemate.ac.LoginAC;
import com.misavan.hapseemate.ac.MainAC;
import com.misavan.hapseemate.ac.PrivacyPolicyActivity;
import com.misavan.hapseemate.ac.Product_Introduction;
import com.misavan.hapseemate.ac.PushPrivacyAC;
import com.misavan.hapseemate.ac.SettingAC;
import com.misavan.hapseemate.ac.UserAgreementActivity;
import com.misavan.hapseemate.fm.camera.CameraFM;
import com.misavan.hapseemate.fm.me.MeFM;
import com.misavan.hapseemate.fm.news.NewsFM;
import com.misavan.hapseemate.fm.save.SaveFM;
import com.misavan.own.box.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** First run, consent, the main screen and the app settings reached from it (jobs A3, A4, B1-B7). */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    public void endProcess() {
        Launcher.endProcess();
    }

    /** A start signed in with a new account: the main screen. */
    static MainAC main() {
        // The same password is used to sign in, so Launcher.start lands on the main screen;
        // landing anywhere else makes the cast throw ClassCastException.
        String account = Backend.newAccount("abc12345");
        Backend.signIn(account, "abc12345");
        return (MainAC) Launcher.start();
    }

    /**
     * Idles after the click so that work the click posts, such as dialogs, fragment changes and
     * handler messages, has run before the caller asserts.
     */
    static void click(Activity ac, int id) {
        ac.findViewById(id).performClick();
        idle();
    }

    /**
     * Same as the activity version, but finds the view inside a dialog.
     */
    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        // idleFor moves the paused looper's clock on by one second, so tasks posted with delays up
        // to a second also run; anything delayed longer stays queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens a row of the Me tab and returns the screen it starts. */
    static Activity fromMe(MainAC main, int row) {
        // The Me tab is opened first because the rows belong to MeFM and must be on screen to be
        // clicked.
        click(main, R.id.mdBarMe);
        click(main, row);
        return Launcher.next(main);
    }

    static Class<?> opened(Activity from) {
        return Launcher.next(from).getClass();
    }

    /**
     * The cast throws ClassCastException if the view holds plain text. The consent test relies on
     * the array order: index 0, 1 and 2 open the user agreement, privacy policy and push privacy
     * screens.
     */
    private static ClickableSpan[] links(TextView text) {
        Spanned spanned = (Spanned) text.getText();
        return spanned.getSpans(0, spanned.length(), ClickableSpan.class);
    }

    @Test
    public void firstRunGuidesAreShownOnceAndRemembered() {
        LoginAC login = (LoginAC) Launcher.start();
        click(ShadowDialog.getLatestDialog(), R.id.dlProtectSure);
        ((ViewPager) login.findViewById(R.id.mdGuidePager)).setCurrentItem(3);
        idle();
        assertEquals("1", Prefs.getString("isfirstopenloginsplash"));
        click(ShadowDialog.getLatestDialog(), R.id.dlGuideLoginClose);
        assertEquals("1", Prefs.getString("isfirstopenlogin"));
        // a later start shows the sign-in form without the intro
        Launcher.endProcess();
        assertFalse(Launcher.start().findViewById(R.id.acLoginPager).isShown());

        // A second start, now signed in, shows the camera tab's own first-run dialog, and closing
        // it sets its flag.
        MainAC main = main();
        click(ShadowDialog.getLatestDialog(), R.id.iv_add_close);
        assertEquals("1", Prefs.getString("isfirstopenhost"));
        // The camera tab's action opens the add screen, which shows a further first-run dialog of
        // its own.
        click(main, R.id.fmCameraAction);
        AddModeAC add = (AddModeAC) Launcher.next(main);
        click(ShadowDialog.getLatestDialog(), R.id.iv_addtype_close);
        assertEquals("1", Prefs.getString("isfirstopenaddtype"));
    }

    @Test
    public void consentLinksOpenTheLegalPagesAndAgreeingAsksForPermissions() {
        LoginAC login = (LoginAC) Launcher.start();
        // On a first start the consent dialog is the latest dialog, shown over the sign-in screen.
        Dialog protect = ShadowDialog.getLatestDialog();
        ClickableSpan[] links = links(protect.findViewById(R.id.dlProtectText));
        links[0].onClick(protect.findViewById(R.id.dlProtectText));
        assertEquals(UserAgreementActivity.class, opened(login));
        links[1].onClick(protect.findViewById(R.id.dlProtectText));
        assertEquals(PrivacyPolicyActivity.class, opened(login));
        links[2].onClick(protect.findViewById(R.id.dlProtectText));
        assertEquals(PushPrivacyAC.class, opened(login));
        // Agreeing both stores p_protect and asks the system for permissions, and the storage
        // permission must be among those asked for.
        click(protect, R.id.dlProtectSure);
        assertTrue(Prefs.getBoolean("p_protect"));
        assertTrue(Arrays.asList(shadowOf(login).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void refusingConsentEndsTheApp() {
        LoginAC login = (LoginAC) Launcher.start();
        // exit starts at -1, so the assertion of 0 passes only if System.exit was called with
        // status 0.
        int[] exit = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Allows every other permission check, so installing and later removing this manager
            // is itself allowed.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Records the status and throws, which stops System.exit from ending the test JVM.
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            click(ShadowDialog.getLatestDialog(), R.id.dlProtectNo);
        } finally {
            // Removes the manager even when the click throws, so later code can exit the JVM in
            // the usual way.
            System.setSecurityManager(null);
        }
        assertEquals(0, exit[0]);
        assertTrue(login.isFinishing());
        assertFalse(Prefs.getBoolean("p_protect"));
    }

    @Test
    public void tabsSwitchAndTwoBacksExit() {
        MainAC main = main();
        assertTrue(main.findFragment(CameraFM.class).isVisible());
        click(main, R.id.mdBarNews);
        assertTrue(main.findFragment(NewsFM.class).isVisible());
        assertFalse(main.findFragment(CameraFM.class).isVisible());
        click(main, R.id.mdBarSave);
        assertTrue(main.findFragment(SaveFM.class).isVisible());
        click(main, R.id.mdBarMe);
        assertTrue(main.findFragment(MeFM.class).isVisible());
        // moving to mobile data: a tip names the network
        assertTipOnMobileData(main);
        // The first back press on the Me tab returns to the camera tab instead of leaving.
        main.onBackPressed();
        idle();
        assertTrue(main.findFragment(CameraFM.class).isVisible());
        // The second press only shows the hint_2out toast, and the third, with no idle between
        // them, finishes the screen.
        main.onBackPressed();
        assertEquals(main.getString(R.string.hint_2out), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // opened again: a network change still shows the tip
        Launcher.closeAll();
        // Clearing toasts keeps the earlier mobile-data tip from satisfying the check after the
        // new start.
        ShadowToast.reset();
        assertTipOnMobileData((MainAC) Launcher.start());
    }

    private static void assertTipOnMobileData(MainAC main) {
        // Makes a connected mobile network the active one, then broadcasts the connectivity change
        // that the main screen listens for.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // String.valueOf turns a missing toast into "null", so the check fails as an assertion
        // instead of throwing NullPointerException.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(main.getString(R.string.network_type)));
    }

    @Test
    public void listSizeMirrorAndFlipAreKept() {
        MainAC main = main();
        SettingAC setting = (SettingAC) fromMe(main, R.id.fmMeSetting);
        click(setting, R.id.fmSettingSmall);
        // Default -1 makes a stored 0 distinguishable from no write at all; the same holds for
        // mirror and flip with their default 0.
        assertEquals(0, Prefs.getInt("appisbigimage", -1));
        // The toolbar belongs to the main screen still open behind the settings, so its icon shows
        // the setting reached the existing camera list.
        Toolbar bar = main.findViewById(R.id.fmCameraBar);
        assertEquals(R.mipmap.main_small_list, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
        ((SwitchButton) setting.findViewById(R.id.fmSettingHorizontalChoose)).setChecked(true);
        ((SwitchButton) setting.findViewById(R.id.fmSettingVerticalChoose)).setChecked(true);
        // setChecked fires the switches' listeners at once, so both values are stored without an
        // idle.
        assertEquals(1, Prefs.getInt("appismirror", 0));
        assertEquals(1, Prefs.getInt("appisflp", 0));
        click(setting, R.id.fmSettingBig);
        assertEquals(1, Prefs.getInt("appisbigimage", -1));
        assertEquals(R.mipmap.main_big_list, shadowOf(bar.getNavigationIcon()).getCreatedFromResId());
    }

    @Test
    public void aboutShowsTheVersionFindsNoUpdateAndLinksThePrivacyPolicy() {
        AboutAC about = (AboutAC) fromMe(main(), R.id.fmMeAbout);
        // The version label is the version string with 1.0 appended directly, with no separator.
        assertEquals(about.getString(R.string.version) + "1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        click(about, R.id.rl_use_shouce);
        // The sys_info_new toast is what the update check shows when no newer version is offered.
        assertEquals(about.getString(R.string.sys_info_new), ShadowToast.getTextOfLatestToast());
        click(about, R.id.tv_privacy_policy);
        assertEquals(PrivacyPolicyActivity.class, opened(about));
    }

    @Test
    public void helpLoadsTheSupportPage() {
        HelpAndFeedback help = (HelpAndFeedback) fromMe(main(), R.id.fmMeHelp);
        assertEquals("https://support.example", shadowOf((android.webkit.WebView) help.findViewById(R.id.acWebContent)).getLastLoadedUrl());
    }

    @Test
    public void productIntroductionOpensFromMe() {
        Product_Introduction intro = (Product_Introduction) fromMe(main(), R.id.fmMeTool);
        assertTrue(Launcher.texts(intro).contains(intro.getString(R.string.ac_product_introduction_title)));
    }

    @Test
    public void wechatSubscribeWithoutWechatSaysToInstallIt() {
        MainAC main = main();
        click(main, R.id.mdBarMe);
        click(main, R.id.fmMeWechat);
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.dlSureText);
        // The dialog carries the hint telling the user to install the app this row needs.
        assertEquals(main.getString(R.string.fm_me_wechat_hint), text.getText().toString());
    }

    @Test
    public void notificationTipOpensTheAppsNotificationSettings() {
        String did = SyncAndAlarmJobsTest.did();
        StandInCamera.register(did, "pw1");
        MainAC main = SyncAndAlarmJobsTest.start(did, "pw1");
        // The settings row only works once the camera is online, which these tests read as online
        // == 2.
        Launcher.waitFor(() -> OWN.own().getHost(did).online == 2);
        RecyclerView list = main.findViewById(R.id.fmCameraRecycler);
        // The account has just this one camera, so its row is the list's first child.
        list.getChildAt(0).findViewById(R.id.config).performClick();
        Activity settings = Launcher.next(main);
        click(settings, R.id.rl_host_motion_setting);
        Activity alarm = Launcher.next(settings);
        click(alarm, R.id.acAlarmSettingTip);
        PushTipAC tip = (PushTipAC) Launcher.next(alarm);
        click(tip, R.id.acPushTipNext);
        // At the default SDK level the tip only shows an error toast and opens no page.
        assertEquals(tip.getString(R.string.ac_push_tip_error), ShadowToast.getTextOfLatestToast());
        // up to Android 10 the tip opens the system page of the app's notifications
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            click(tip, R.id.acPushTipNext);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        Intent page = shadowOf(tip).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.getAction());
        assertEquals(tip.getPackageName(), page.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /**
     * A no-op sync context, needed only because startSync requires one; the test learns of the
     * sync through the content observer instead.
     */
    private static class SyncDone extends ISyncContext.Stub {
        @Override
        public void sendHeartbeat() {
        }

        @Override
        public void onFinished(SyncResult result) {
        }
    }

    @Test
    public void syncAdapterNotifiesTheProviderAndTheAuthenticatorGivesTokens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A one-element array, because the observer cannot assign to a captured local variable.
        boolean[] changed = {false};
        // notifyForDescendants true catches changes to any URI under dataUri; with a null handler,
        // onChange runs on the thread that sends the notification.
        app.getContentResolver().registerContentObserver(TempAccountProvider.dataUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        ISyncAdapter sync = ISyncAdapter.Stub.asInterface(Robolectric.setupService(TempSyncService.class).onBind(new Intent()));
        Account account = new Account("user@mail.example", app.getString(R.string.account_type));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID); // the system's sync manager calls
        sync.startSync(new SyncDone(), TempAccountProvider.dataUri.getAuthority(), account, new Bundle());
        Launcher.waitFor(() -> changed[0]);
        // Restores the default calling uid so later binder calls are not treated as coming from
        // the system.
        ShadowBinder.reset();

        // Granted before adding the account, since adding one explicitly needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        AccountManager.get(app).addAccountExplicitly(account, "secret1", null);
        IAccountAuthenticator auth = IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(TempAuthService.class).onBind(new Intent()));
        Bundle[] answer = {null};
        // answer[0] is read right after this call, so the authenticator must call onResult before
        // getAuthToken returns, or the test throws NullPointerException.
        auth.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                answer[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int code, String message) {
            }
        }, account, "full", new Bundle());
        // a token that tells nothing of the password, cached for the next caller
        String token = answer[0].getString(AccountManager.KEY_AUTHTOKEN);
        assertFalse(token, token.isEmpty() || token.contains("secret1"));
        // peekAuthToken returns only a token already stored for the account and type full, so
        // matching it shows the authenticator saved the token.
        assertEquals(token, AccountManager.get(app).peekAuthToken(account, "full"));
    }
}
