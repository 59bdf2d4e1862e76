/*
 * Collects form keys, values and optional file bytes for one POST request, turns them into a map
 * and hands that map to a MultipartRequest on the shared queue. Subclasses fill the public fields
 * in their constructor and then call prepare. prepare builds the pairs, builds the map and sends
 * at once, so nothing is queued until it runs. Which MultipartRequest constructor is used depends
 * on which file fields are set, so those fields must be assigned before prepare.
 */
package com.misavan.own.boot;

import com.android.volley.Response;
import com.misavan.own.box.StrUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 表单类型的Api请求。
 * 可以输入多个填空项和文件项(file 或 file1, file2...)
 * @see MultipartRequest#getBody()
 */
public class ApiNet<T> {

    public String tag = StrUtils.currentTimeSeconds();

    public Class<T> responseClass;
    public Response.Listener<T> listener;
    public Response.ErrorListener errorListener;

    public String[] paramKeys;// [a, b, c]
    public String[] paramValues;// [x, y, z]
    public String[] paramPairs;// [a=, &b=, &c=]
    public int paramCount;// 参数数量
	public String url;

    //文件
    public byte[] fileData;
    public String fileName;
    public ArrayList<byte[]> fileDataList;
    public ArrayList<String> fileNames;

	/**
	 * Passed to MultipartRequest as its charset, which decodes the response text; it does not set
	 * the request's Content-Type header.
	 */
	public String contentType;

    public ApiNet(String url,
                        Class<T> responseClass,
                        Response.Listener<T> listener,
                        Response.ErrorListener errorListener) {

        this.url = url;
        this.responseClass = responseClass;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * 准备在Body放键值对。需要在实例化后调用
     */
    public void prepare() {
        // Precondition: paramKeys is non-null and paramValues is at least as long, or
        // buildParamMap fails on the array index. For keys [a, b] the loop yields pairs ["a=",
        // "&b="].
        paramCount = paramKeys.length;
        paramPairs = new String[paramCount];
        for (int i = 0; i < paramCount; ++i) {
            if (i == 0) {
                paramPairs[i] = paramKeys[i] + "=";
            } else {
                paramPairs[i] = "&" + paramKeys[i] + "=";
            }
        }
        buildParamMap();
    }

	public void buildParamMap() {

        // Duplicate keys collapse into one entry: a later value replaces an earlier one.
        HashMap<String, String> paramMap = new HashMap<String, String>();
        for (int i = 0; i < paramCount; ++i) {
			paramMap.put(paramKeys[i], paramValues[i]);
		}
        send(paramMap);
	}

    public void send(HashMap<String, String> paramMap) {
        // fileData takes precedence: when both fileData and fileDataList are set, only the single
        // file is sent.
        if(fileData == null && fileDataList == null) {
            MultipartRequest<T> request = new MultipartRequest<T>(url, responseClass, paramMap, contentType, listener, errorListener);
            RequestQueueHolder.getQueue().add(request);
        }else if(fileData != null){
            MultipartRequest<T> request = new MultipartRequest<T>(url, responseClass, paramMap, fileData,fileName, listener, errorListener);
            RequestQueueHolder.getQueue().add(request);
        }else{
            MultipartRequest<T> request = new MultipartRequest<T>(url, responseClass, paramMap, fileDataList,fileNames, listener, errorListener);
            RequestQueueHolder.getQueue().add(request);
        }
    }
}
