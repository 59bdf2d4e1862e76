package com.misavan.hapseemate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.misavan.own.box.Prefs;
import com.misavan.own.md.old.GsonResultBean;
import com.misavan.own.md.old.UserInfo;
import com.misavan.own.net2.AesCipher;
import com.misavan.own.net2.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The server stand-in (stubs/server) as a test reaches it: accounts made through its own
 * registration flow, and the preferences a past sign-in left, so a start goes to the main screen.
 */
public final class Backend {
    private Backend() {
    }

    /** A new account on the server, e-mail name unique to this run. */
    public static String newAccount(String key) {
        String account = "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
        String sid = requestCode(account, 0);
        String code = code(account);
        assertEquals("0", status(post("https://user-api.example/user/check_vfcode.html", form("vfcode", code), form("sid", sid))));
        Map<String, String> reg = form("name", account);
        reg.put("pwd", AesCipher.encryptSecondary(key));
        reg.put("vfcode", code);
        assertEquals("0", status(post("https://user.service.example/user/reg.html", reg, form("sid", sid))));
        return account;
    }

    /** Signs in as the app's sign-in screen does and keeps what it keeps, as a past session would have left it. */
    public static UserInfo signIn(String account, String key) {
        Map<String, String> params = form("name", account);
        params.put("pwd", AesCipher.encryptSecondary(key));
        GsonResultBean<UserInfo> bean = new Gson().fromJson(post("https://account.example/user/login.html", params, null),
                new TypeToken<GsonResultBean<UserInfo>>() {}.getType());
        assertEquals("0", bean.getStatus());
        UserInfo user = bean.getData();
        Prefs.putString("user_id", String.valueOf(user.id));
        Prefs.putString("user_email", user.email);
        Prefs.putString("user_pwd", user.pwd);
        Prefs.putString("token", user.token);
        return user;
    }

    /** Adds a camera to the account on the server, as the app's add-device flow does (addDev2); the server's reply. */
    public static String addCamera(String token, String did, String pwd, String name) {
        Map<String, String> params = form("utoken", token);
        params.put("did", AesCipher.encryptSecondary(did));
        params.put("pwd", AesCipher.encryptSecondary(pwd));
        params.put("name", name);
        params.put("type", "03");
        params.put("brand", "2");
        String reply = post("https://user-api.example/device/addDev2.html", params, null);
        assertEquals("0", status(reply));
        return reply;
    }

    /** The last verification code the server sent to the account (the stand-in for SMS and e-mail). */
    public static String code(String account) {
        return control("code?account=" + account);
    }

    /** Calls one of the server's test controls (stubs/server/README.md). */
    public static String control(String path) {
        return HttpUtil.httpGet("http://127.0.0.1/__stub/" + path, null);
    }

    public static String requestCode(String account, int type) {
        Map<String, String> params = form("email_phone", account);
        params.put("type", String.valueOf(type));
        GsonResultBean<String> bean = new Gson().fromJson(post("https://user-api.example/user/getvfcode.html", params, null),
                new TypeToken<GsonResultBean<String>>() {}.getType());
        assertEquals("0", bean.getStatus());
        return bean.getData();
    }

    /** The account's cameras as the server lists them (queryDevs reply body). */
    public static String cameras(UserInfo user) {
        return post("https://user-api.example/device/suit/queryDevs.html", form("token", user.token), null);
    }

    public static Map<String, String> form(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    public static String status(String body) {
        return new Gson().fromJson(body, GsonResultBean.class).getStatus();
    }

    /** A form POST straight to the server, off the app's code. */
    public static String post(String url, Map<String, String> params, Map<String, String> headers) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            }
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> p : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(p.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                in.transferTo(buf);
            }
            String reply = buf.toString("UTF-8");
            assertNotNull(reply);
            return reply;
        } catch (java.io.IOException e) {
            throw new AssertionError(url, e);
        }
    }

    /** Removes a camera from the account (delDev.html), as another phone of the account would. */
    public static void deleteCamera(String token, String did) {
        Map<String, String> params = form("utoken", token);
        params.put("did", AesCipher.encryptSecondary(did));
        assertEquals("0", status(post("https://user-api.example/device/delDev.html", params, null)));
    }
}
