// Stand-in for MobPush's local notification (com.mob.pushsdk.MobPushLocalNotification): what MobPush.addLocalNotification posts.
package com.mob.pushsdk;

import java.util.HashMap;

public class MobPushLocalNotification {
    String title;
    String content;
    int notificationId;
    long timestamp;
    HashMap<String, String> extrasMap;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setExtrasMap(HashMap<String, String> extrasMap) {
        this.extrasMap = extrasMap;
    }
}
