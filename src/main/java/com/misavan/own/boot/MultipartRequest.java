/*
 * Volley POST request that sends form fields either as a URL-encoded body or, when file bytes are
 * present, as a multipart body built by its MultipartBody. It parses the JSON reply into
 * responseClass the same way JsonRequest does. The three short constructors choose the mode: no
 * files, one file sent as "file", or a list sent as "file1" to "fileN". getBody and
 * getBodyContentType test the same fields and read the same body instance, so the boundary in the
 * header matches the one in the bytes.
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
import java.util.ArrayList;
import java.util.Map;

/**
 * 将输入转成Multipart并提交
 */
public final class MultipartRequest<T> extends Request<T> {

    /**
     * Created together with the request, so its random boundary is fixed before either getBody or
     * getBodyContentType is called.
     */
    public MultipartBody body = new MultipartBody();

    /**
     * Caches the finished multipart bytes. MultipartBody only appends, so building a second time,
     * for example when Volley asks for the body again on a retry, would duplicate every part.
     */
    private byte[] builtBody;

    public Class<T> responseClass;
    public final Map<String, String> params;
    public final byte[] fileData;//上传byte
    public final String fileName;
    public final ArrayList<byte[]> fileDataList;
    public final ArrayList<String> fileNames;
    public String charset;
    public final Response.Listener<T> listener;
    public final Response.ErrorListener errorListener;

    public MultipartRequest(int method,
                            String uri,
                            Class<T> responseClass,
                            Map<String, String> params,
                            byte[] fileData,
                            String filename,
                            ArrayList<byte[]> fileDataList,
                            ArrayList<String> fileNames,
                            String charset,
                            Response.Listener<T> listener,
                            Response.ErrorListener errorListener) {

        super(method, uri, null);

        this.responseClass = responseClass;
        this.params = params;
        this.fileData = fileData;
        this.fileName = filename;

        this.fileDataList = fileDataList;
        this.fileNames = fileNames;

        // Only the no-file constructor passes a charset; the file constructors pass null, so their
        // responses are decoded with the charset from the response headers.
        this.charset = charset;
        this.listener = listener;
        this.errorListener = errorListener;

        // 3000 ms timeout and one retry; with a multiplier of 1 the retry gets the same 3000 ms.
        setRetryPolicy(new DefaultRetryPolicy(//设置超时和重试次数
                3000, 1, 1f));
    }

    public MultipartRequest(String uri,
                            Class<T> responseClass,
                            Map<String, String> params,
                            String charset,
                            Response.Listener<T> listener,
                            Response.ErrorListener errorListener) {

        this(Method.POST, uri, responseClass, params, null, null, null, null, charset, listener, errorListener);

    }

    public MultipartRequest(String uri,
                            Class<T> responseClass,
                            Map<String, String> params,
                            byte[] fileData,
                            String filename,
                            Response.Listener<T> listener,
                            Response.ErrorListener errorListener) {

        this(Method.POST, uri, responseClass, params, fileData,filename,null,null, null, listener, errorListener);
    }

    public MultipartRequest(String uri,
                            Class<T> responseClass,
                            Map<String, String> params,
                            ArrayList<byte[]> fileDataList,
                            ArrayList<String> fileNames,
                            Response.Listener<T> listener,
                            Response.ErrorListener errorListener) {

        this(Method.POST, uri, responseClass, params, null,null,fileDataList,fileNames, null, listener, errorListener);
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {

        // With params null, Volley's own getParams is used. In the no-file mode, getBody encodes
        // whatever map this method returns as URL-encoded form data.
        return (params == null) ? super.getParams() : params;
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

            if (StrUtils.isBlank(jsonString)) {
                return Response.error(new NetworkError());
            }

            T info = JSON.parseObject(jsonString, responseClass);

            return Response.success(info,
                    HttpHeaderParser.parseCacheHeaders(response));

        } catch (JSONException je) {
            // Malformed JSON becomes TimeoutError, an unknown charset ParseError and anything else
            // ServerError; listeners see only these types.
            return Response.error(new TimeoutError());
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError());
        } catch (Exception e) {
            return Response.error(new ServerError());
        }
    }

    @Override
    public void deliverResponse(T response) {

        // A null listener drops the parsed result without notice.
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

    @Override
    public byte[] getBody() throws AuthFailureError {

		if(fileData == null && fileDataList == null){
			// No files: Volley URL-encodes getParams() into the body.
			return super.getBody();
		}else if(builtBody != null){
			return builtBody;
		}else if(fileData != null){
			// Text parts are written first, in map iteration order, which for a HashMap is not the
			// insertion order. Null values are sent as empty strings. params must be non-null on
			// this path.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				body.addTextPart(entry.getKey(), entry.getValue() == null ? ""
						: entry.getValue());
			}

			body.addFilePart("file", fileName, fileData);
			builtBody = body.finish();
			return builtBody;
		}else{
			for (Map.Entry<String, String> entry : params.entrySet()) {
				body.addTextPart(entry.getKey(), entry.getValue() == null ? ""
						: entry.getValue());
			}
			// fileNames must be at least as long as fileDataList. Index i is sent under field
			// "file" + (i + 1), so two files become "file1" and "file2".
			int n = fileDataList.size();
			for(int i = 0 ; i < n ; i ++){
				int num = i+1;
				body.addFilePart("file"+num, fileNames.get(i), fileDataList.get(i));
			}
			builtBody = body.finish();
			return builtBody;
		}
    }

	@Override
    public String getBodyContentType() {
		if(fileData == null && fileDataList == null){
			// Without files this is Volley's default form-encoded type; with files it carries the
			// boundary from body.
			return super.getBodyContentType();
		}else{
			return body.getContentType();
		}
    }
}
