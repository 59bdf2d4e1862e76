/*
 * Holds one entry of a selectable service list: description, checked state, service type, price,
 * validity and message. Only the description and checked state have setters; the other fields can
 * only be read.
 */
package com.misavan.own.md.old;

/**
 * 选项/服务列表项
 */
public class MoreServiceDetailBean {

    private String des;
    private boolean isCheck;
    private String servicetype;
    private String price;
    private String vilidetime;
    private String mesg;

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public String getServicetype() {
        return servicetype;
    }

    public String getPrice() {
        return price;
    }

    public String getVilidetime() {
        return vilidetime;
    }

    public String getMesg() {
        return mesg;
    }
}
