/*
 * Checks ActivityChecker's static input checks and its email masking against accepted and rejected
 * samples. Each test pins one rule: email shape, phone length and digits, key characters,
 * characters outside printable ASCII, and how much of an email's name part is hidden.
 */
package com.misavan.own.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ValidationTest {

    @Test
    public void emailNeedsNameAtAndDottedDomain() {
        assertTrue(ActivityChecker.isEmail("john.smith+cam@mail.example.com"));
        // A domain without a dot, a doubled @ and a missing @ all fail. null gives false rather
        // than an exception.
        assertFalse(ActivityChecker.isEmail("john@localhost"));
        assertFalse(ActivityChecker.isEmail("john@@mail.com"));
        assertFalse(ActivityChecker.isEmail("mail.com"));
        assertFalse(ActivityChecker.isEmail(null));
    }

    @Test
    public void phoneIsSixToFifteenDigits() {
        // The first argument is null throughout. The bounds are 6 and 15 digits, so 5 and 16
        // digits fail, and any letter fails.
        assertTrue(ActivityChecker.isPhone(null, "13800138000"));
        assertTrue(ActivityChecker.isPhone(null, "123456"));
        assertFalse(ActivityChecker.isPhone(null, "12345"));
        assertFalse(ActivityChecker.isPhone(null, "1234567890123456"));
        assertFalse(ActivityChecker.isPhone(null, "1380013800a"));
        assertTrue(ActivityChecker.isPhoneOrEmail("a@mail.com"));
        assertFalse(ActivityChecker.isPhoneOrEmail("john"));
    }

    @Test
    public void keysAreLettersAndDigitsOnly() {
        // Only letters and digits pass; a space, an underscore and the empty string all fail.
        assertTrue(ActivityChecker.isKeyValid("abc123"));
        assertFalse(ActivityChecker.isKeyValid("abc 123"));
        assertFalse(ActivityChecker.isKeyValid("abc_123"));
        assertFalse(ActivityChecker.isKeyValid(""));
    }

    @Test
    public void specialCharsAreThoseOutsidePrintableAscii() {
        // Characters from space through ~ count as ordinary, so punctuation passes. A tab, CJK
        // characters and an emoji's surrogate pair are flagged.
        assertFalse(ActivityChecker.containsSpecialChar("Abc 123!@#~"));
        assertTrue(ActivityChecker.containsSpecialChar("密码123"));
        assertTrue(ActivityChecker.containsSpecialChar("a\tb"));
        assertTrue(ActivityChecker.containsSpecialChar("pw\uD83D\uDE00"));
    }

    @Test
    public void maskEmailKeepsTheDomain() {
        assertEquals("joh***@mail.com", ActivityChecker.maskEmail("johnsmith@mail.com"));
        // A nine-letter name keeps three letters and a three-letter name keeps one. Text without @
        // comes back unchanged.
        assertEquals("a***@mail.com", ActivityChecker.maskEmail("abc@mail.com"));
        assertEquals("13800138000", ActivityChecker.maskEmail("13800138000"));
    }
}
