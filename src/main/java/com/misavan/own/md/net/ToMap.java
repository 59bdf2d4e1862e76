/*
 * Response that echoes an alias, a did and a mid, along with a result string.
 */
package com.misavan.own.md.net;

public class ToMap extends Base  {

    public String alias;

    public String did;

    public String mid;

    public String result;
}
