/*
 * Creates a server account and signs in so a token is stored, then starts the app from the
 * launcher and expects to land on MainAC.
 */
package com.misavan.hapseemate.ac;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.misavan.hapseemate.Backend;
import com.misavan.hapseemate.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignedInStartTest {
    @Test
    public void startWithATokenLandsOnMain() {
        String account = Backend.newAccount("abc12345");
        Backend.signIn(account, "abc12345");
        Activity landed = Launcher.start();
        assertEquals(MainAC.class, landed.getClass());
    }
}
