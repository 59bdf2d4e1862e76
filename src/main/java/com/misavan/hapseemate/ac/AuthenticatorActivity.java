/*
 * Collects a name and password, saves them as an AccountManager account of the app's account type,
 * and hands the caller that account's name and type, plus a fresh auth token when a name was
 * passed in. onCreate keeps the caller's response and locks the name field if a name was given.
 * onSure checks the input, saves the account and fills result before calling finish. finish turns
 * result into the one reply, so leaving by any other way than onSure reports cancellation.
 */
package com.misavan.hapseemate.ac;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.box.IoCtrl;

import java.util.UUID;

/**
 * Sign-in screen for the sync account, opened through TempAuthService (addAccount, and getAuthToken
 * with the account's name under "ACCOUNT_NAME"). As AccountAuthenticatorActivity does, it answers
 * the AccountManager response once, when it finishes: with the account if one was saved, else as
 * cancelled.
 */
public class AuthenticatorActivity extends AppCompatActivity {
    /**
     * Taken from the launching intent and set to null once answered, so a second finish sends no
     * second reply.
     */
    private AccountAuthenticatorResponse response;
    /**
     * Stays null until onSure has saved the account; finish reads null as cancelled.
     */
    private Bundle result;
    private EditText nameEdit;
    private EditText pwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_authenticator);
        response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (response != null) {
            // Tells the caller the request is still in progress while the user types.
            response.onRequestContinued();
        }
        TitleView title = findViewById(R.id.acAuthenticatorTitle);
        title.setTitleRes(R.string.ac_authenticator_title);
        title.setBackFinish(this);

        nameEdit = findViewById(R.id.acAuthenticatorName);
        pwdEdit = findViewById(R.id.acAuthenticatorPwd);
        // Only a getAuthToken launch carries this name; the field is locked so the password and
        // token go to the account that was asked about.
        String name = getIntent().getStringExtra("ACCOUNT_NAME");
        if (name != null) {
            nameEdit.setText(name);
            nameEdit.setEnabled(false);
        }
        findViewById(R.id.acAuthenticatorSure).setOnClickListener(v -> onSure());
    }

    private void onSure() {
        // The name is trimmed, so "  " counts as empty, but the password is kept as typed.
        String name = nameEdit.getText().toString().trim();
        String pwd = pwdEdit.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pwd)) {
            IoCtrl.showToast(this, getString(R.string.ac_authenticator_empty));
            return;
        }
        Account account = new Account(name, getString(R.string.account_type));
        AccountManager manager = AccountManager.get(this);
        // addAccountExplicitly returns false when the account could not be added, for example
        // because it already exists; then only its password is replaced.
        if (!manager.addAccountExplicitly(account, pwd, null)) {
            manager.setPassword(account, pwd);
        }
        result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // Same extra as in onCreate, so a token is made only when a name was passed in.
        if (getIntent().hasExtra("ACCOUNT_NAME")) {
            // getAuthToken asked: a new random token, cached for the type, as TempAuthService makes.
            String token = UUID.randomUUID().toString();
            manager.setAuthToken(account, getIntent().getStringExtra("AUTH_TOKEN_TYPE"), token);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
        }
        // Sends result through the overridden finish below.
        finish();
    }

    @Override
    public void finish() {
        // Null when the caller passed no response or it was already answered.
        if (response != null) {
            if (result != null) {
                response.onResult(result);
            } else {
                response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            response = null;
        }
        super.finish();
    }
}
