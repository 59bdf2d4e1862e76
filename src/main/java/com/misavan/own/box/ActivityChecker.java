/*
 * Static helpers used around server and camera requests: form-encoding of values, a connectivity
 * test, a liveness test for a context, and format checks on user input such as e-mail, phone, key
 * and password text. Several methods are aliases that forward to one implementation, so callers
 * with different names share the same rules. None of them keep state, and isAccountKnown is the
 * only one that reads stored data, from the "comm" preferences.
 */
package com.misavan.own.box;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Checks on the network, the activity and the text users type in, and the form-value encoding.
 */
public final class ActivityChecker {

    /** UTF-8 URL encoding of a form value; null gives "". */
    public static String encode(String value) {
        // Form encoding turns spaces into "+" and other reserved characters into %XX of their
        // UTF-8 bytes, so "a b&c" becomes "a+b%26c".
        if (value == null) return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the raw value if the charset is refused.
            return value;
        }
    }

    public static String convert(String value) { return encode(value); }

    public static String encodeParam(String value) { return encode(value); }

    /** A device name sent to the server is form-encoded like every other name. */
    public static String formatName(String name) { return encode(name); }

    public static String formatNote(String note) {
        // Turns the two-character sequence backslash-n into a real line break, so text that
        // arrived with escaped breaks displays on separate lines.
        return note == null ? "" : note.replace("\\n", "\n");
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both a missing manager and no active network count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // isConnected is false while a network is still connecting, so that state also counts as
        // offline.
        return info != null && info.isConnected();
    }

    public static boolean isNetAvailable(Context context) { return isNetworkAvailable(context); }

    public static boolean isAvailable(Context context) { return isNetworkAvailable(context); }

    /** An activity is alive until it finishes or is destroyed; any other context while not null. */
    public static boolean isAlive(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        // A context that is not an activity is judged only on being non-null.
        return context != null;
    }

    public static boolean check(Context context) { return isAlive(context); }

    public static boolean isEmail(String text) {
        return text != null && text.matches("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    }

    /** A phone number is 6 to 15 digits (the E.164 maximum), without the country code. */
    public static boolean isPhone(Context context, String text) {
        // Only ASCII digits count, so a "+", a space or a dash makes the check fail. The context
        // is not read.
        return text != null && text.matches("[0-9]{6,15}");
    }

    public static boolean isPhoneOrEmail(String text) {
        // Null is passed as the context because isPhone looks only at the text.
        return isPhone(null, text) || isEmail(text);
    }

    /** The account signed in last: the phone or e-mail kept in the "comm" preferences. */
    public static boolean isAccountKnown(Context context, String account) {
        // An account that StrUtils.isBlank calls blank never matches.
        if (StrUtils.isBlank(account)) return false;
        // Mode 0 is the private mode. The comparison is exact and case-sensitive, and a missing
        // key yields null, which never equals the account.
        SharedPreferences prefs = context.getSharedPreferences("comm", 0);
        return account.equals(prefs.getString("user_phone", null)) || account.equals(prefs.getString("user_email", null));
    }

    /** Keys are letters and digits only. */
    public static boolean isKeyValid(String key) {
        // The + requires at least one character, so an empty key fails.
        return key != null && key.matches("[A-Za-z0-9]+");
    }

    /**
     * Passwords go to the camera as single-byte text, so anything outside printable ASCII
     * (non-ASCII letters, emoji, control characters) counts as special.
     */
    public static boolean containsSpecialChar(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The range 0x20 to 0x7e is printable ASCII including space. A tab, or any character
            // above 0x7e such as either half of an emoji's surrogate pair, returns true.
            if (c < 0x20 || c > 0x7e) return true;
        }
        return false;
    }

    /**
     * Shortens an address for display: the first three characters of the name (one when the name
     * is three or shorter), "***", then the domain. "johnsmith@mail.com" gives "joh***@mail.com".
     * Text without "@" is returned as it is.
     */
    public static String maskEmail(String email) {
        if (email == null) return null;
        int at = email.indexOf('@');
        if (at < 0) return email;
        String name = email.substring(0, at);
        // A name of length 5 keeps 3 characters and a name of length 2 keeps 1. An empty name
        // keeps none, so "@mail.com" gives "***@mail.com".
        return name.substring(0, Math.min(name.length() > 3 ? 3 : 1, name.length())) + "***" + email.substring(at);
    }
}
