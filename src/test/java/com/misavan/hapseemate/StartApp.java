/*
 * Boots the app through Launcher.start() and prints the landing activity's class, then each
 * visible text it shows, indented; it asserts nothing.
 */
package com.misavan.hapseemate;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: boots the app from its launcher and prints where it lands. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Activity landed = Launcher.start();
        System.out.println("Landed on " + landed.getClass().getName());
        for (String text : Launcher.texts(landed)) {
            System.out.println("  " + text);
        }
    }
}
