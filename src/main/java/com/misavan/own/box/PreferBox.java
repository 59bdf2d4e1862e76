/*
 * Reads strings from Prefs so that blank values act like missing ones; getString builds on
 * getStringOrNull to supply a fallback.
 */
package com.misavan.own.box;

/**
 * Prefs reads where a blank value counts as absent.
 */
public final class PreferBox {

    public static String getStringOrNull(String key) {
        String value = Prefs.getString(key);
        return StrUtils.isBlank(value) ? null : value;
    }

    /**
     * For example, a stored value of "  " gives defaultValue, just as a missing key does.
     */
    public static String getString(String key, String defaultValue) {
        String value = getStringOrNull(key);
        return value == null ? defaultValue : value;
    }
}
