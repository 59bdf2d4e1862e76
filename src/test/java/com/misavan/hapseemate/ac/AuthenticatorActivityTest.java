/*
 * Binds the app's authenticator service directly, calls addAccount on its binder and takes the
 * sign-in intent from the recorded answer. It then fills and submits the sign-in form and checks
 * AccountManager for the new account, its password and the answer sent to the first caller.
 */
package com.misavan.hapseemate.ac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.io.TempAuthService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** K1: addAccount through the app's authenticator opens the sign-in screen, which adds the sync account and answers AccountManager. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

    /**
     * Only onResult is recorded, and result keeps the latest bundle: the intent after addAccount,
     * then the sign-in answer after the click.
     */
    private static class Answer extends IAccountAuthenticatorResponse.Stub {
        Bundle result;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
        }
    }

    @Test
    public void signInAddsTheAccountAndAnswersTheRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front because the account calls below need it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        String type = app.getString(R.string.account_type);
        TempAuthService service = Robolectric.setupService(TempAuthService.class);
        // Turns the binder returned by onBind into the AIDL interface, the same path
        // AccountManager uses to reach an authenticator.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(service.onBind(new Intent()));
        Answer started = new Answer();
        authenticator.addAccount(started, type, null, null, new Bundle());
        // Throws a NullPointerException if the authenticator answered nothing, since result would
        // still be null.
        Intent intent = started.result.getParcelable(AccountManager.KEY_INTENT);

        // setup() runs create, start, post-create, resume and visible in order.
        AuthenticatorActivity page = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
        ((EditText) page.findViewById(R.id.acAuthenticatorName)).setText("user@mail.example");
        ((EditText) page.findViewById(R.id.acAuthenticatorPwd)).setText("secret1");
        page.findViewById(R.id.acAuthenticatorSure).performClick();

        Account[] accounts = AccountManager.get(app).getAccountsByType(type);
        assertEquals(1, accounts.length);
        assertEquals("user@mail.example", accounts[0].name);
        assertEquals("secret1", AccountManager.get(app).getPassword(accounts[0]));
        // the response that travelled inside the intent answers the same caller
        assertEquals("user@mail.example", started.result.getString(AccountManager.KEY_ACCOUNT_NAME));
    }
}
