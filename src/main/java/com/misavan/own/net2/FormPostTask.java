/*
 * Sends a UTF-8 form POST on a new background thread. The reply body, or null, goes to a Handler
 * as a Message carrying the caller's what code. execute takes the address from the "url" entry of
 * its first map. post encodes and writes the parameters, and read keeps the body only for HTTP
 * 200. HttpUtil reuses read for its GET requests.
 */
package com.misavan.own.net2;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 异步表单 POST。execute({url}, 参数[, 请求头])，在后台线程请求，
 * 结果以 Message(what, obj=返回内容) 发给 handler；请求失败时 obj 为 null。
 */
public class FormPostTask {

    private final Handler handler;
    private final int what;

    public FormPostTask(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    public void execute(Map<String, ?> url, Map<String, ?> params) {
        execute(url, params, null);
    }

    public void execute(Map<String, ?> url, Map<String, ?> params, Map<String, ?> headers) {
        // Every call starts its own thread, so replies from several calls can arrive in any order.
        new Thread(() -> {
            // A missing "url" entry becomes the text "null". That is not a valid URL, so post
            // returns null.
            String body = post(String.valueOf(url.get("url")), params, headers);
            // sendToTarget queues the message on the handler's looper, so the result is handled on
            // that thread.
            handler.obtainMessage(what, body).sendToTarget();
        }).start();
    }

    static String post(String url, Map<String, ?> params, Map<String, ?> headers) {
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, ?> e : params.entrySet()) {
                    // Entries follow the map's iteration order. For example {a="x y", b=null}
                    // encodes to "a=x+y&b=": a null value keeps its key with an empty value.
                    if (form.length() > 0) form.append('&');
                    form.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                            .append(e.getValue() == null ? "" : URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                }
            }
            byte[] data = form.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // This is set before the caller's headers, so a caller header of the same name
            // replaces it.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, ?> e : headers.entrySet()) {
                    connection.setRequestProperty(e.getKey(), e.getValue() == null ? "" : String.valueOf(e.getValue()));
                }
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(data);
            }
            return read(connection);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** 200 时的返回内容，否则 null */
    static String read(HttpURLConnection connection) throws java.io.IOException {
        // Any other status, such as 201 or 404, gives null without reading the body.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return buffer.toString("UTF-8");
        }
    }
}
