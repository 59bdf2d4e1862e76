/*
 * Volley request that decodes the response bytes to text, logs the text and parses it into
 * responseClass with fastjson, then passes the result or a VolleyError to the stored listeners.
 * The five-argument constructor issues a GET with no params, and the full one lets callers pick
 * the method and params. Every failure is mapped onto one fixed VolleyError subclass, so listeners
 * can tell causes apart only by that type.
 */
package com.misavan.own.boot;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RedirectError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.misavan.own.box.DebugLog;
import com.misavan.own.box.StrUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 将响应的Json解析成对象
 */
public final class JsonRequest<T> extends Request<T> {

    public Class<T> responseClass;
    public final Response.Listener<T> listener;
    public final Response.ErrorListener errorListener;
    public final Map<String, String> params;
    public String charset;

    public JsonRequest(int method,
                             String uri,
                             Class<T> responseClass,
                             Map<String, String> params,
                             String charset,
                             Response.Listener<T> listener,
                             Response.ErrorListener errorListener) {

        super(method, uri, null);

        this.responseClass = responseClass;
        this.params = params;
        this.charset = charset;

        this.listener = listener;
        this.errorListener = errorListener;

        // 3000 ms initial timeout, one retry and a backoff multiplier of 1, so the retry also
        // waits 3000 ms.
        setRetryPolicy(new DefaultRetryPolicy(//设置超时和重试次数
                3000, 1, 1f));
    }

    public JsonRequest(String uri,
                             Class<T> responseClass,
                             String charset,
                             Response.Listener<T> listener,
                             Response.ErrorListener errorListener) {

        this(Method.GET, uri, responseClass, null, charset, listener, errorListener);

    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {

        return (params == null) ? super.getHeaders() : params;
    }

    @Override
    public Response<T> parseNetworkResponse(NetworkResponse response) {

        try {

            if (response.data == null) {
                return Response.error(new RedirectError());
            }

            String jsonString = new String(
                    response.data,
                    StrUtils.isBlank(charset) ? HttpHeaderParser.parseCharset(response.headers) : charset);

            DebugLog.log(jsonString);

            // An empty or whitespace-only body yields NetworkError rather than a null object.
            if (StrUtils.isBlank(jsonString)) {
                return Response.error(new NetworkError());
            }

            T info = JSON.parseObject(jsonString, responseClass);

            return Response.success(info,
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (JSONException je) {
            // Malformed JSON is reported as TimeoutError, an unknown charset as ParseError, and
            // any other exception as ServerError.
            return Response.error(new TimeoutError());
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError());
        } catch (Exception e) {
            return Response.error(new ServerError());
        }
    }

    @Override
    public void deliverResponse(T response) {

        // Listeners are optional; with a null listener the parsed result is dropped without
        // notice.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {

        if (errorListener != null) {
            errorListener.onErrorResponse(error);
        }
    }
}
