/*
 * Runs the app's FormPostTask and AesCipher against the test server and checks the status strings
 * that come back. register first expects the account to be free ("-3"), then requests a
 * verification code and reads that code from the server's /__stub/code endpoint. It checks the
 * code and registers with the password encrypted by AesCipher.encryptSecondary. login sends the
 * password the same way and parses the reply into GsonResultBean<UserInfo>. Every request goes
 * through post, which runs the task and pumps the main looper until the task's handler receives a
 * message.
 */
package com.misavan.own.net2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static com.misavan.hapseemate.Backend.form;
import static com.misavan.hapseemate.Backend.requestCode;
import static com.misavan.hapseemate.Backend.status;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.misavan.own.md.old.GsonResultBean;
import com.misavan.own.md.old.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * FormPostTask and AesCipher against the server stand-in (stubs/server, started by .ci/run):
 * registering with a verification code and signing in, over https and http, and the answers the
 * screens branch on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerRoundTripTest {

    static final String ACCOUNT = "tester@mail.example", KEY = "abc12345";

    @Before
    public void reset() {
        // The server must answer "ok". Both tests register the same ACCOUNT, so without this reset
        // the second one to run would get "-4" (account exists) instead of the "-3" that register
        // expects.
        assertEquals("ok", HttpUtil.httpGet("http://127.0.0.1/__stub/reset", null));
    }

    @Test
    public void registerThenSignIn() {
        register(ACCOUNT, KEY);
        GsonResultBean<UserInfo> login = login(ACCOUNT, KEY);
        assertEquals("0", login.getStatus());
        // The password comes back encrypted; decrypting it with the secondary key must give the
        // plain text that was sent.
        assertEquals(KEY, AesCipher.decryptSecondary(login.getData().pwd));
        assertEquals(ACCOUNT, login.getData().email);

        Map<String, String> check = new HashMap<>();
        check.put("tk", login.getData().token);
        // checktoken takes the token under "tk". "0" means the fresh token is accepted, which is
        // compared with "-3" after expiry in the other test.
        assertEquals("0", status(post("https://account.example/user/checktoken.html", check, null)));
    }

    @Test
    public void serverAnswersTheScreensBranchOn() {
        register(ACCOUNT, KEY);
        // wrong password
        assertEquals("-2", login(ACCOUNT, "wrong123").getStatus());
        // account exists
        Map<String, String> account = new HashMap<>();
        account.put("email_phone", ACCOUNT);
        assertEquals("-4", status(post("https://user-api.example/user/checkaccount.html", account, null)));
        // token expired
        String token = login(ACCOUNT, KEY).getData().token;
        // This asks the server to expire the account's token; its reply is not checked.
        HttpUtil.httpGet("http://127.0.0.1/__stub/expire?account=" + ACCOUNT, null);
        Map<String, String> check = new HashMap<>();
        check.put("tk", token);
        assertEquals("-3", status(post("https://account.example/user/checktoken.html", check, null)));
        // wrong verification code
        String other = "13800138000";
        // The code is requested for a second account, a phone number, which is never registered.
        String sid = requestCode(other, 0);
        String code = HttpUtil.httpGet("http://127.0.0.1/__stub/code?account=" + other, null);
        assertEquals("-4", status(post("https://user-api.example/user/check_vfcode.html",
                form("vfcode", code.equals("000000") ? "111111" : "000000"), form("sid", sid))));
    }

    private void register(String account, String key) {
        assertEquals("-3", status(post("https://user-api.example/user/checkaccount.html", form("email_phone", account), null)));
        String sid = requestCode(account, 0);
        String code = HttpUtil.httpGet("http://127.0.0.1/__stub/code?account=" + account, null);
        // The sid from the code request goes in the headers map, the third argument, here and for
        // reg.html, and the same code is sent again with the registration.
        assertEquals("0", status(post("https://user-api.example/user/check_vfcode.html", form("vfcode", code), form("sid", sid))));
        Map<String, String> reg = form("name", account);
        reg.put("pwd", AesCipher.encryptSecondary(key));
        reg.put("vfcode", code);
        assertEquals("0", status(post("https://user.service.example/user/reg.html", reg, form("sid", sid))));
    }

    private GsonResultBean<UserInfo> login(String account, String key) {
        Map<String, String> params = form("name", account);
        params.put("pwd", AesCipher.encryptSecondary(key));
        String body = post("https://account.example/user/login.html", params, null);
        // The anonymous TypeToken subclass keeps the generic type, so Gson fills data as a
        // UserInfo instead of a map.
        return new Gson().fromJson(body, new TypeToken<GsonResultBean<UserInfo>>() {}.getType());
    }

    /** FormPostTask's reply as the app's handlers get it. */
    private static String post(String url, Map<String, String> params, Map<String, String> headers) {
        AtomicReference<Message> reply = new AtomicReference<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The message is copied because the looper recycles msg once handleMessage
                // returns.
                reply.set(Message.obtain(msg));
            }
        };
        // The 5 given here is expected back as the reply's what, which the check below asserts.
        FormPostTask task = new FormPostTask(handler, 5);
        // The first map carries only the url; the headers map is passed as a third argument only
        // when there is one.
        if (headers == null) task.execute(form("url", url), params);
        else task.execute(form("url", url), params, headers);
        // Waits up to 20 s. Each round runs the main looper's queued messages, where the reply is
        // delivered, then sleeps 20 ms so the task's work elsewhere can go on.
        long end = System.currentTimeMillis() + 20000;
        while (reply.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull("no reply from " + url, reply.get());
        assertEquals(5, reply.get().what);
        // A null obj means the request gave no body; otherwise the body is returned as a String.
        assertNotNull("request failed: " + url, reply.get().obj);
        return (String) reply.get().obj;
    }
}
