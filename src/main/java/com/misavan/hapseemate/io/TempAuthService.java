/*
 * Connects the system AccountManager to an account authenticator. The service holds one
 * AccountAuthenticator, built in onCreate or on first need, and onBind returns its binder. Adding
 * an account returns an intent for AuthenticatorActivity carrying the caller's response. A token
 * request is met from the AccountManager cache, or by a fresh random token for an account with a
 * password, or else by sending the caller to that same activity. The remaining operations return
 * null.
 */
package com.misavan.hapseemate.io;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.misavan.hapseemate.ac.AuthenticatorActivity;

import java.util.UUID;

public class TempAuthService extends Service {
    private AccountAuthenticator authenticator;

    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }

    /**
     * Builds the authenticator if the field is still null, so onBind always has an instance to
     * take the binder from.
     */
    private AccountAuthenticator getAuthenticator() {
        if (authenticator == null) {
            authenticator = new AccountAuthenticator(this);
        }
        return authenticator;
    }

    public IBinder onBind(Intent intent) {
        return getAuthenticator().getIBinder();
    }

    class AccountAuthenticator extends AbstractAccountAuthenticator {

        private final Context context;


        /**
         * Used by getAuthToken to read the cached token and the password, and to cache a newly
         * made token.
         */
        private AccountManager accountManager;

        public AccountAuthenticator(Context context) {
            super(context);
            this.context = context;
            accountManager = AccountManager.get(context);
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
            // Returning KEY_INTENT makes AccountManager start AuthenticatorActivity. The response
            // goes along so the activity can report the new account back to the caller.
            Bundle result = new Bundle();
            final Intent intent = new Intent(context, AuthenticatorActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            return null;
        }

        /**
         * A cached token wins. Without one, an account with a password gets a new random token,
         * which is cached for the type, so the token tells nothing of the password.
         */
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
            String authToken = accountManager.peekAuthToken(account, authTokenType);
            if (TextUtils.isEmpty(authToken)) {
                final String password = accountManager.getPassword(account);
                if (password != null) {
                    authToken = UUID.randomUUID().toString();
                    accountManager.setAuthToken(account, authTokenType, authToken);
                }
            }
            final Bundle result = new Bundle();
            if (!TextUtils.isEmpty(authToken)) {
                result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                return result;
            }
            // Reached only when no token was cached and the account has no password. The activity
            // gets the response, plus the account name and token type under ACCOUNT_NAME and
            // AUTH_TOKEN_TYPE.
            final Intent intent = new Intent(context, AuthenticatorActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra("ACCOUNT_NAME", account.name);
            intent.putExtra("AUTH_TOKEN_TYPE", authTokenType);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }


    }
}
