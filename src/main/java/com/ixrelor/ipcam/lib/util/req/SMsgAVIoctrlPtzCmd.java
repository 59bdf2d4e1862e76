/*
 * Builds a new array on each call, holding the six PTZ fields in argument order followed by two
 * zero bytes, for eight bytes in all.
 */
package com.ixrelor.ipcam.lib.util.req;

/**
 * PTZ payload of command 4097: direction, speed, point, limit, aux, channel, then 2 reserved bytes.
 */
public class SMsgAVIoctrlPtzCmd {

    public static byte[] parseContent(byte control, byte speed, byte point, byte limit, byte aux, byte channel) {
        return new byte[]{control, speed, point, limit, aux, channel, 0, 0};
    }
}
