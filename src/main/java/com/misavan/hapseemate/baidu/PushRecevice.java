/*
 * Turns Baidu push callbacks into app actions. A successful bind builds a token from the user and
 * channel ids and, if this channel is the active one, stores it and posts a main sync event when
 * it changed. Pass-through messages are parsed, URL-decoded and re-raised as local notifications
 * through MobPush, carrying a serialized Push in their extras. A clicked notification opens
 * GlassAC unless the camera it names is already the current one. The unbind and tag callbacks do
 * nothing.
 */
package com.misavan.hapseemate.baidu;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushLocalNotification;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ac.GlassAC;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.OWN;
import com.misavan.own.app.Opera;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.StrUtils;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.mate.Push;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRecevice extends PushMessageReceiver {

    @Override
    public void onBind(final Context context, int errorCode, final String appid,
                       final String userId, final String channelId, final String requestId) {
        // Only a zero error code is acted on. The token joins the two ids with '@', so userId u1
        // and channelId c9 give u1@c9.
        if (errorCode == 0) {
            updateContent(context, userId + "@" + channelId);
        }
    }

    @Override
    public void onUnbind(Context context, int i, String s) {
    }

    @Override
    public void onSetTags(Context context, int i, List<String> list, List<String> list1, String s) {
    }

    @Override
    public void onDelTags(Context context, int i, List<String> list, List<String> list1, String s) {
    }

    @Override
    public void onListTags(Context context, int i, List<String> list, String s) {
    }

    @Override
    public void onMessage(Context context, String s, String s1) {
        try {
            // Each get throws JSONException when its key is missing, so a message lacking any of
            // these six keys falls to the catch below and shows no notification.
            JSONObject jsonObject = new JSONObject(s);
            String did = jsonObject.get("did").toString();
            String message = jsonObject.get("message").toString();
            String mesg_type = jsonObject.get("mesg_type").toString();
            String dev_type = jsonObject.get("devType").toString();
            String devName = jsonObject.get("devName").toString();
            String sound = jsonObject.get("sound").toString();

            Log.i("BelsaTo", "did=" + did + "--devName" + devName + "--message=" + message + "--mesg_type=" + mesg_type + "--dev_type=" + dev_type + "--sound=" + sound);

            if (did != null && message != null && devName != null) {

                // Both fields share one try. If decoding message throws, devName stays undecoded
                // and the notification is still built with the raw text. A malformed % escape
                // raises IllegalArgumentException.
                try {
                    //解码  不然汉字加字符乱码
                    message = URLDecoder.decode(message, "UTF-8");
                    devName = URLDecoder.decode(devName, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }

                // Types 0 and 4 append a string resource to the text, and any other type appends
                // nothing.
                String mesg_type2 = "";
                if (mesg_type.equals("0")) {
                    mesg_type2 = context.getString(R.string.event_0);
                } else if (mesg_type.equals("4")) {
                    mesg_type2 = context.getString(R.string.event_4);
                }

                // The Push copies the incoming ids and type, but dsindex is fixed at 0 and sound
                // at Alarm, whatever the message's sound field holds.
                Push push = new Push();
                push.did = did;
                push.dev_name = devName;
                push.dsindex = "0";
                push.dev_type = dev_type;
                push.mesg_type = mesg_type;
                push.sound = "Alarm";


                // Serialized with fastjson under the pushData key, so the code handling the local
                // notification can rebuild the Push from its extras.
                String pushData = JSON.toJSONString(push);

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("pushData", pushData);

                MobPushLocalNotification localNotification = new MobPushLocalNotification();
                localNotification.setTitle(context.getString(R.string.app_name));
                // There is no separator before the type string: devName Door, message motion and
                // type 0 give Door motion followed directly by event_0's text.
                localNotification.setContent(devName + " " + message + mesg_type2);
                // A random id keeps separate alarms from replacing one another, unless two draws
                // happen to match.
                localNotification.setNotificationId(new Random().nextInt());
                localNotification.setTimestamp(System.currentTimeMillis());
                localNotification.setExtrasMap(map);
                MobPush.addLocalNotification(localNotification);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onNotificationClicked(Context context, String s, String s1, String s2) {
        // Only the custom content s2 is read, and an empty one does nothing.
        if (!TextUtils.isEmpty(s2)) {
            try {
                JSONObject jsonObject = new JSONObject(s2);

                if (!jsonObject.isNull("mesg_type")) {
                    jsonObject.getString("mesg_type");
                }
                String extra = jsonObject.getString("extra");
                // The extra value is a string whose first and last characters are dropped before
                // parsing, so an extra such as [{"did":"A1"}] yields the object inside. An extra
                // shorter than two characters throws StringIndexOutOfBoundsException, which the
                // JSONException catch does not take.
                JSONObject jsonObject2 = new JSONObject(extra.substring(1, extra.length() - 1));

                String did = null;
                if (!jsonObject2.isNull("did")) {
                    did = jsonObject2.getString("did");
                }

                String devName = null;
                if (!jsonObject2.isNull("devName")) {
                    devName = jsonObject2.getString("devName");
                }

                if (!jsonObject2.isNull("sensorName")) {
                    jsonObject2.getString("sensorName");
                }

                if (!jsonObject2.isNull("devType")) {
                    jsonObject2.getString("devType");
                }
                // Both did and devName must be non-blank for any activity to start.
                if (!StrUtils.isBlank(did) && !StrUtils.isBlank(devName)) {
                    CameraMate camera = OWN.own().getCamera();
                    // GlassAC starts when no camera is current or when the current camera's did
                    // differs. A matching did starts nothing.
                    if (camera != null) {
                        //不同摄像头
                        if (!camera.did.equals(did)) {
                            Intent intent = new Intent(context, GlassAC.class);
                            // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not
                            // an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    } else {
                        //没有加摄像头
                        Intent intent = new Intent(context, GlassAC.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onNotificationArrived(Context context, String s, String s1, String s2) {
        if (!TextUtils.isEmpty(s2)) {
            try {
                JSONObject jsonObject = new JSONObject(s2);

                if (!jsonObject.isNull("mesg_type")) {
                    jsonObject.getString("mesg_type");
                }
                String extra = jsonObject.getString("extra");
                JSONObject jsonObject2 = new JSONObject(extra.substring(1, extra.length() - 1));

                if (!jsonObject2.isNull("did")) {
                    jsonObject2.getString("did");
                }

                if (!jsonObject2.isNull("devName")) {
                    jsonObject2.getString("devName");
                }

                if (!jsonObject2.isNull("sensorName")) {
                    jsonObject2.getString("sensorName");
                }

                if (!jsonObject2.isNull("devType")) {
                    jsonObject2.getString("devType");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    private void updateContent(final Context context, String token) {
        Log.i("BelsaTo", "百度TOKEN - " + token);
        // A p_push_using of -1 means unset, and the first successful bind claims it with 3. Any
        // other stored value stops here, so this channel's token is neither stored nor synced.
        int using = Prefs.getInt5(context, "comm", "p_push_using", -1);
        if (using == -1) {
            Prefs.putInt(context, "comm", "p_push_using", 3);
        } else if (using != 3) {
            return;
        }
        sync(context, token);
    }

    // Stores a new token and requests a mapping sync when it changed
    private void sync(Context context, String token) {
        String tokenf = Prefs.getString4(context, "comm", "p_push_baidu", Prefs.defaultPrefsName);
        // A null token, or one equal to the stored value, changes nothing, so repeated binds with
        // the same ids post no event.
        if (token != null && (tokenf == null || !tokenf.equals(token))) {
            Prefs.putString(context, "comm", "p_push_baidu", token);
            // The mapping flag is cleared before MainSync is posted, so whoever handles the event
            // finds the mapping marked as not done.
            Prefs.putBoolean(context, "comm", "p_mapping_ok", false);
            EventBusHolder.get(null).post(new Opera.MainSync());
        }
    }

}
