/*
 * Device record with its identity, password, owner, signature, access, type and time. The numeric
 * fields start at zero.
 */
package com.misavan.own.md.net;

public final class Dev {

    public String did;
    public String name;

    public String pwd;
    public String masterId;
    public String deviceId;
    public String sign;
    public int access;

    public int type;

    public long time;
}
