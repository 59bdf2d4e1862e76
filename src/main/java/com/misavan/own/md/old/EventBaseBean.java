/*
 * Carries one alarm message into the message list; P2P.onList builds each one with isCheckOrVisi
 * -1, the not-selectable state.
 */
package com.misavan.own.md.old;

/**
 * 报警消息列表项。isCheckOrVisi: -1 不可选, 0 未选, 1 已选
 */
public class EventBaseBean {

    public long id;
    public String name;
    public String did;
    public int type;
    public String time;
    public int isCheckOrVisi;

    public EventBaseBean(long id, String name, String did, int type, String time, int isCheckOrVisi) {
        this.id = id;
        this.name = name;
        this.did = did;
        this.type = type;
        this.time = time;
        this.isCheckOrVisi = isCheckOrVisi;
    }
}
