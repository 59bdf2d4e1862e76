/*
 * With no earlier sign-in, following the launcher's activities must end on LoginAC, with its login
 * fragment visible.
 */
package com.misavan.hapseemate.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.misavan.hapseemate.Launcher;
import com.misavan.hapseemate.fm.login.LoginFM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void freshStartLandsOnLoginWithItsForm() {
        Activity landed = Launcher.start();
        assertEquals(LoginAC.class, landed.getClass());
        LoginAC login = (LoginAC) landed;
        assertTrue(login.findFragment(LoginFM.class).isVisible());
    }
}
