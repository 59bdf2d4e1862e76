/*
 * Turns a byte array of per-day flags into a string of '0' and '1' characters, one per byte.
 */
package com.misavan.own.box;

/**
 * Month flags from the camera are one byte per day; the dump has one character per byte, so the
 * character at index day - 1 is that day's flag.
 */
public final class BitUtil {

    public static String toBitString(byte[] flags) {
        StringBuilder builder = new StringBuilder(flags.length);
        for (byte b : flags) {
            // Any nonzero byte becomes a '1', so {0, 3, 0} gives "010", which marks day 2.
            builder.append(b != 0 ? '1' : '0');
        }
        return builder.toString();
    }

    public static String toFlagString(byte[] flags) { return toBitString(flags); }
}
