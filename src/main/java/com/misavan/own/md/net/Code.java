/*
 * Response whose data is a single string.
 */
package com.misavan.own.md.net;

public final class Code extends Base{

    public String data;
}
