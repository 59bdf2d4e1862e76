/*
 * Holds a single details string and, unlike the response classes, does not extend Base.
 */
package com.misavan.own.md.net;

public class Version {
    public String details;
}
