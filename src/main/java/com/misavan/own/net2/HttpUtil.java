/*
 * Runs a blocking GET that appends the parameters to the URL as an encoded query string. The reply
 * is read through FormPostTask.read, so only status 200 yields a body.
 */
package com.misavan.own.net2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 同步 GET，需在后台线程调用。返回内容，失败为 null
 */
public final class HttpUtil {

    private HttpUtil() {
    }

    public static String httpGet(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder target = new StringBuilder(url);
            if (params != null) {
                // Starts with '&' when the URL already has a query: "a?x=1" plus {k="v"} gives
                // "a?x=1&k=v".
                char separator = url.contains("?") ? '&' : '?';
                for (Map.Entry<String, String> e : params.entrySet()) {
                    target.append(separator).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                    separator = '&';
                }
            }
            connection = (HttpURLConnection) new URL(target.toString()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            return FormPostTask.read(connection);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
