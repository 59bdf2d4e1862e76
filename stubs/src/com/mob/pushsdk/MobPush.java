// Stand-in for the MobPush client (com.mob.pushsdk.MobPush): no push server is reached. Local
// notifications are posted through Android's NotificationManager and handed to the receivers; the
// registration id and device token are answered from this device (an id made once and kept in the
// app's preferences); no server holds aliases, so alias calls change nothing.
package com.mob.pushsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mob.MobSDK;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class MobPush {
    private static final String CHANNEL_ID = "mobpush_local";
    private static final ArrayList<MobPushReceiver> receivers = new ArrayList<>();
    private static int notifyIcon;
    private static int notifyLargeIcon;

    public static void addPushReceiver(MobPushReceiver receiver) {
        receivers.add(receiver);
    }

    public static void setNotifyIcon(int resId) {
        notifyIcon = resId;
    }

    public static void setNotifyLargeIcon(int resId) {
        notifyLargeIcon = resId;
    }

    /** The stand-in holds no connection, so there is nothing to restart. */
    public static void restartPush() {
    }

    /**
     * Setting or deleting an alias sends no onAliasCallback to the receivers in this stub, unlike
     * MobPush, which reports each alias operation's result to them.
     */
    public static void setAlias(String alias) {
    }

    public static void deleteAlias() {
    }

    public static void getRegistrationId(MobPushCallback<String> callback) {
        answer(callback);
    }

    public static void getDeviceToken(MobPushCallback<String> callback) {
        answer(callback);
    }

    // Answers on the main thread, as a registration that completed.
    private static void answer(final MobPushCallback<String> callback) {
        final String id = localId();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCallback(id);
            }
        });
    }

    private static synchronized String localId() {
        SharedPreferences sp = MobSDK.getContext().getSharedPreferences("mobpush_local", Context.MODE_PRIVATE);
        String id = sp.getString("rid", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("rid", id).apply();
        }
        return id;
    }

    public static void addLocalNotification(MobPushLocalNotification n) {
        Context ctx = MobSDK.getContext();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_HIGH));
            b = new Notification.Builder(ctx, CHANNEL_ID);
        } else {
            b = new Notification.Builder(ctx);
        }
        // Tapping only opens the app's launch activity with the extras; no
        // onNotifyMessageOpenedReceive follows, unlike MobPush, which reports opened notifications
        // to its receivers.
        Intent open = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (open == null) {
            open = new Intent().setPackage(ctx.getPackageName());
        }
        if (n.extrasMap != null) {
            for (Map.Entry<String, String> e : n.extrasMap.entrySet()) {
                open.putExtra(e.getKey(), e.getValue());
            }
        }
        b.setSmallIcon(notifyIcon != 0 ? notifyIcon : ctx.getApplicationInfo().icon)
                .setContentTitle(n.title)
                .setContentText(n.content)
                .setWhen(n.timestamp)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(ctx, n.notificationId, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (notifyLargeIcon != 0) {
            b.setLargeIcon(android.graphics.BitmapFactory.decodeResource(ctx.getResources(), notifyLargeIcon));
        }
        nm.notify(n.notificationId, b.build());
        MobPushNotifyMessage message = new MobPushNotifyMessage(n.title, n.content, n.extrasMap);
        for (MobPushReceiver r : receivers) {
            r.onNotifyMessageReceive(ctx, message);
        }
    }
}
