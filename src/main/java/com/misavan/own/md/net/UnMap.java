/*
 * Response to an unmapping request, carrying a result string and the mid.
 */
package com.misavan.own.md.net;

public class UnMap extends Base {

    public String result;

    public String mid;
}
