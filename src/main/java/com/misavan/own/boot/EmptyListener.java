/*
 * Implements both Volley callbacks as no-ops, so one instance can act as listener and error
 * listener and subclasses override only what they need.
 */
package com.misavan.own.boot;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * 这个类中的方法实现了空方法体，继承它重写所需要的方法即可；
 * 如果继承类只是需要onResponse方法，不需要onErrorResponse方法，则实现onResponse方法即可，不需要重写前面空的方法体。
 */
public class EmptyListener<T> implements Response.ErrorListener,
		Response.Listener<T> {

	@Override
	public void onErrorResponse(VolleyError error) {
	}

	@Override
	public void onResponse(T info) {
	}
}
