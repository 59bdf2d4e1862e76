/*
 * String helpers: left zero padding, serial format checks, moving the cursor in an EditText, a
 * blank test that also treats "null" as blank, and the current time in epoch seconds.
 */
package com.misavan.own.box;

import android.widget.EditText;

public final class StrUtils {
    /**
     * Left-pads with zeros to eight characters, so "42" becomes "00000042". Blank input gives
     * eight zeros, and input of eight or more characters comes back unchanged. The length counts
     * every character, including spaces.
     */
    public static String zeroPad(String number) {
        if (isBlank(number)) {
            return "00000000";
        }
        switch (number.length()) {
            case 1:
                return "0000000" + number;
            case 2:
                return "000000" + number;
            case 3:
                return "00000" + number;
            case 4:
                return "0000" + number;
            case 5:
                return "000" + number;
            case 6:
                return "00" + number;
            case 7:
                return "0" + number;
            default:
                return number;
        }
    }

    /**
     * Accepts two shapes, checked character by character against ASCII ranges. The 17-character
     * shape is four uppercase letters, a dash, six digits, a dash and five letters, e.g.
     * "ABCD-123456-EFGHI". The 18-character shape has five leading letters instead, e.g.
     * "ABCDE-123456-FGHIJ". Lowercase letters fail.
     */
    public static boolean isValidSerial(String serial) {
        if (isBlank(serial)) {
            return false;
        }
        int len = serial.trim().length();
        if (len == 17) {
            char[] s = serial.toCharArray();
            if (s[4] != '-' || s[11] != '-') {
                return false;
            }
            int i = 0;
            while (i < 4) {
                if (s[i] < 'A' || s[i] > 'Z') {
                    return false;
                }
                i++;
            }
            for (int i2 = 5; i2 < 11; i2++) {
                if (s[i2] < '0' || s[i2] > '9') {
                    return false;
                }
            }
            for (int i3 = 12; i3 < 17; i3++) {
                if (s[i3] < 'A' || s[i3] > 'Z') {
                    return false;
                }
            }
            return true;
        } else if (len != 18) {
            return false;
        } else {
            char[] charArr = serial.toCharArray();
            if (charArr[5] != '-' || charArr[12] != '-') {
                return false;
            }
            for (int i4 = 0; i4 < 5; i4++) {
                if (charArr[i4] < 'A' || charArr[i4] > 'Z') {
                    return false;
                }
            }
            for (int i5 = 6; i5 < 12; i5++) {
                if (charArr[i5] < '0' || charArr[i5] > '9') {
                    return false;
                }
            }
            for (int i6 = 13; i6 < 18; i6++) {
                if (charArr[i6] < 'A' || charArr[i6] > 'Z') {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Blank text, including whitespace only or the word "null", puts the cursor at 0.
     */
    public static void moveCursorToEnd(EditText editText) {
        String str = editText.getText().toString();
        if (!isBlank(str)) {
            editText.setSelection(str.length());
        } else {
            editText.setSelection(0);
        }
    }

    public static boolean isEmpty(String str) { return isBlank(str); }

    /**
     * The literal "null" counts as blank, so text made from a null reference, such as
     * String.valueOf of a null object, is treated as missing.
     */
    public static boolean isBlank(String str) {
        return str == null || "".equals(str) || "null".equals(str) || str.trim().length() == 0;
    }

    /**
     * Epoch seconds as text, cut to at most ten digits; current second counts are ten digits long,
     * so the cut leaves them unchanged.
     */
    public static String currentTimeSeconds() {
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        return time.length() < 10 ? time : time.substring(0, 10);
    }
}
