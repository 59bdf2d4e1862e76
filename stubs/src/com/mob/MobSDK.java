// Stand-in for MobSDK (com.mob.MobSDK): keeps the application context for the MobPush stand-in.
// Nothing is sent anywhere.
package com.mob;

import android.content.Context;

public class MobSDK {
    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /** The stand-in collects nothing, so the user's answer to the privacy policy changes nothing. */
    public static void submitPolicyGrantResult(boolean granted, Object callback) {
    }
}
