/*
 * Forwards the login state to ViewUtil.Display and logout to ViewUtil.toLogin.
 */
package com.misavan.own.box;

import android.content.Context;

/**
 * The login state and the logout route, as LoginFM and AccountFM name them.
 */
public final class Display {
    /** Set with the login state once a login succeeds. */
    public static boolean loginFlag = false;

    /**
     * loginFlag is not written here, and only ViewUtil.Display receives the state.
     */
    public static void setLoggedIn(boolean loggedIn) { ViewUtil.Display.setLoginState(loggedIn); }

    public static void logout(Context context) { ViewUtil.toLogin(context); }
}
