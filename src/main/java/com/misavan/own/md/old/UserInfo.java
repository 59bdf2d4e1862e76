/*
 * Holds the user fields of a sign-in reply, all public and mutable.
 */
package com.misavan.own.md.old;

/**
 * 登录返回的用户信息
 */
public class UserInfo {

    public int id;
    public String phone;
    public String email;
    public String pwd;
    public String token;
}
