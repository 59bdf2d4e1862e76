/*
 * Holds one user a camera is shared with, read through getters. Only access can be changed after
 * construction, and id is boxed, so it can be null while the other numbers default to 0.
 */
package com.misavan.own.md.dto;

/**
 * 分享给的用户
 */
public class UserDto {

    private Integer id;
    private int sharedId;
    private String phone;
    private String email;
    private int access;

    public Integer getId() {
        return id;
    }

    public int getSharedId() {
        return sharedId;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public int getAccess() {
        return access;
    }

    public void setAccess(int access) {
        this.access = access;
    }
}
