/*
 * Identifies the device's vendor ROM once and caches the result in static fields, so later checks
 * are plain string comparisons. Detection probes system properties in a fixed order and the first
 * non-empty one wins. If none is set, it tests Build.DISPLAY and then falls back to the
 * upper-cased manufacturer.
 */
package com.misavan.own.box;

import android.os.Build;
import android.text.TextUtils;

public class RomDetector {
    private static String romName;
    private static String romProp;

    public static boolean isEmui() {
        return isRom("EMUI");
    }

    public static boolean isMiui() {
        return isRom("MIUI");
    }

    public static boolean isVivo() {
        return isRom("VIVO");
    }

    public static boolean isOppo() {
        return isRom("OPPO");
    }

    public static boolean isFlyme() {
        return isRom("FLYME");
    }

    /**
     * A null romName means detection has not run yet; after the first call the cached name is
     * reused and no property is read again. The comparison is exact and case-sensitive, so
     * isRom("Miui") is false on a MIUI device. SMARTISAN and manufacturer names have no wrapper
     * method but can be passed here directly.
     */
    public static boolean isRom(String name) {
        String str = romName;
        if (str != null) {
            return str.equals(name);
        }
        romProp = getSystemProperty("ro.miui.ui.version.name");
        if (!TextUtils.isEmpty(romProp)) {
            romName = "MIUI";
        } else {
            romProp = getSystemProperty("ro.build.version.emui");
            if (!TextUtils.isEmpty(romProp)) {
                romName = "EMUI";
            } else {
                romProp = getSystemProperty("ro.build.version.opporom");
                if (!TextUtils.isEmpty(romProp)) {
                    romName = "OPPO";
                } else {
                    romProp = getSystemProperty("ro.vivo.os.version");
                    if (!TextUtils.isEmpty(romProp)) {
                        romName = "VIVO";
                    } else {
                        romProp = getSystemProperty("ro.smartisan.version");
                        if (!TextUtils.isEmpty(romProp)) {
                            romName = "SMARTISAN";
                        } else {
                            romProp = Build.DISPLAY;
                            // Build.DISPLAY is matched without regard to case by upper-casing it
                            // first.
                            if (romProp.toUpperCase().contains("FLYME")) {
                                romName = "FLYME";
                            } else {
                                romProp = "unknown";
                                // Fallback: romProp becomes "unknown", and the name is whatever
                                // manufacturer string the build reports.
                                romName = Build.MANUFACTURER.toUpperCase();
                            }
                        }
                    }
                }
            }
        }
        return romName.equals(name);
    }

    public static String getSystemProperty(String propName) {
        return readSystemProperty(propName, "");
    }

    /**
     * android.os.SystemProperties is not public API, so it is reached by reflection. Any failure,
     * including a missing class or method, returns defaultValue.
     */
    private static String readSystemProperty(String propName, String defaultValue) {
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            return (String) clz.getMethod("get", String.class, String.class).invoke(clz, propName, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
