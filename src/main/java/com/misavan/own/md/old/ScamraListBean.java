/*
 * Holds one camera list entry: the camera ID and whether it was added, both read-only.
 */
package com.misavan.own.md.old;

/**
 * 摄像机列表项
 */
public class ScamraListBean {

    private String camID;
    private boolean added;

    public String getCamID() {
        return camID;
    }

    public boolean isAdded() {
        return added;
    }
}
