/*
 * Masks an e-mail address for display by forwarding to ActivityChecker.maskEmail.
 */
package com.misavan.own.box;

public final class CommUtil {

    public static String emailShot(String email) { return ActivityChecker.maskEmail(email); }
}
