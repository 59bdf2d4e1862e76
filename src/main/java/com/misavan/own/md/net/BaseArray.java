/*
 * Response whose data is an untyped fastjson JSONArray, left for the caller to read.
 */
package com.misavan.own.md.net;

import com.alibaba.fastjson.JSONArray;

public final class BaseArray extends Base{

    public JSONArray data;

}
