/*
 * Status fields inherited by the response classes. Each one is null until it is set.
 */
package com.misavan.own.md.net;

public class Base {

    public Integer code;

    public String status;

    public String error;

    public String message;

}
