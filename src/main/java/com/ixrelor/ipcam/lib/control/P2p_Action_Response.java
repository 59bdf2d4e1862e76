/*
 * Carries one manager event in a single shape: the device id plus a connect result, command type,
 * sent flag, command reply and extra object. Listeners read the field that matches their callback,
 * as TimeZoomSettingActivity reads ret_Connect in onConnect and ret_CmdIn in onCmdIn.
 */
package com.ixrelor.ipcam.lib.control;

/**
 * Payload of the IpCamManager handler message; action_Type is one of IpCamManager.Action_*.
 */
public class P2p_Action_Response {
    public int action_Type;
    public String did;
    public int ret_Connect;
    public int cmdType;
    public boolean sent;
    public Ret_Cmd ret_CmdIn;
    public Object extra;

    public P2p_Action_Response(int action_Type, String did, int ret_Connect, int cmdType,
                               boolean sent, Ret_Cmd ret_CmdIn, Object extra) {
        this.action_Type = action_Type;
        this.did = did;
        this.ret_Connect = ret_Connect;
        this.cmdType = cmdType;
        this.sent = sent;
        this.ret_CmdIn = ret_CmdIn;
        this.extra = extra;
    }
}
