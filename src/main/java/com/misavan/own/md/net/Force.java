/*
 * Response carrying a version number and a message string, both of which may be null.
 */
package com.misavan.own.md.net;

public class Force extends Base{

    public Integer ver;
    public String massage;
}
