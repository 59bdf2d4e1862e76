/*
 * Formats user IDs for display by delegating to StrUtils.zeroPad.
 */
package com.misavan.own.box;

public final class StringBox {

    /** The user ID as shown: zero-padded to 8 digits. */
    public static String patchID(String id) { return StrUtils.zeroPad(id); }
}
