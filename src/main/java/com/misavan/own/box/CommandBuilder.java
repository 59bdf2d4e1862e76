/*
 * Builds the 8-byte payloads for the light-mode query and set commands, and both go through one
 * shared packer.
 */
package com.misavan.own.box;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Payloads of the light-mode commands: one little-endian int and 4 reserved bytes.
 */
public final class CommandBuilder {

    private static byte[] intRequest(int value) {
        // allocate fills the buffer with zeros, so the last 4 bytes after the int stay zero: 2
        // gives 02 00 00 00 00 00 00 00.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** CMD 33124, light mode query for a channel; the reply 33125 carries the mode. */
    public static final class InfoCmdBuilder {
        public static byte[] build(int channel) { return intRequest(channel); }
    }

    /** CMD 33126, sets the light mode: 1 Ray, 2 Color, 3 Auto; the reply 33127 carries 0 on success. */
    public static final class ModeCmdBuilder {
        public static byte[] build(int mode) { return intRequest(mode); }
    }
}
