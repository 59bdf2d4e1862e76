/*
 * Wraps a server reply with status, data and error. There are getters only, so whatever fills it
 * must set the private fields directly.
 */
package com.misavan.own.md.old;

/**
 * 服务器返回：status "0" 成功，data 为结果，error 为说明
 */
public class GsonResultBean<T> {

    private String status;
    private T data;
    private String error;

    public String getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    public String getError() {
        return error;
    }
}
