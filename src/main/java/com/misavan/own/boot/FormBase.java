/*
 * Builds a GET request whose query is appended to url and sends it through the shared queue as a
 * JsonRequest. Subclasses set names and values, then call prepare, which builds the "name="
 * prefixes and sends at once. With names null, the bare url is requested.
 */
package com.misavan.own.boot;

import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;

/**
 * GET填空的请求，键值拼在url后。
 * 如：key1=[$1]&key2=[$2]...
 */
public class FormBase<T> {

    public Class<T> responseClass;

    public String[] names;// [a, b, c]
    public String[] values;// [x, y, z]
    public String[] pairs;// [a=, &b=, &c=]
    public int paramCount;// 参数数量
    public String encodedParams;

    public String url;
    public String contentType = "text/plain; charset=UTF-8";
    public Response.Listener<T> listener;
    public Response.ErrorListener errorListener;

    public FormBase(String url,
                    Class<T> responseClass,
                    String charset,
                    Response.Listener<T> listener,
                    Response.ErrorListener errorListener) {

        this.url = url;
        this.responseClass = responseClass;
        this.listener = listener;
        this.errorListener = errorListener;
        // The charset argument replaces the default above, and JsonRequest uses it to decode the
        // response body.
        this.contentType = charset;
    }

    /**
     * 准备url上的键值对。需要在实例化后调用
     */
    public void prepare() {
        if (names != null) {
            paramCount = names.length;
            pairs = new String[paramCount];
            for (int i = 0; i < paramCount; ++i) {
                if (i == 0)
                    pairs[i] = names[i] + "=";
                else
                    pairs[i] = "&" + names[i] + "=";
            }
        }
        send();
    }

    public void send() {
        // encode's output is appended to url as it stands, with no "?" added, so url must already
        // end where parameters may follow.
        if(names != null)
            encodedParams = encode();

        RequestQueue queue = RequestQueueHolder.getQueue();
        JsonRequest<T> request;
        if(names == null)//无参数
            request = new JsonRequest<T>(url, responseClass, contentType, listener, errorListener);

        else
            request = new JsonRequest<T>(url + encodedParams,//参数拼在url后
                    responseClass, contentType, listener, errorListener);
        queue.add(request);
    }

    /**
     * 对键值编码
     */
    public String encode() {

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < paramCount; ++i) {
            // Only values are escaped with Uri.encode; names go in as given. For names [a, b] and
            // values ["x y", "z"] the result is "a=x%20y&b=z". values must be at least paramCount
            // long.
            builder.append(pairs[i]).append(Uri.encode(values[i]));
        }
        return builder.toString();
    }
}
