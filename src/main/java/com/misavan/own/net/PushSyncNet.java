/*
 * Builds the request that registers this device's push token with the notification server, either
 * for one camera or for every camera of one push kind. Each constructor picks the mob path or the
 * legacy path and fills paramKeys and paramValues as parallel arrays that must line up index by
 * index. It then calls prepare(). getContact and the two JSON helpers supply the alias and dids
 * values. The legacy path returns before prepare() when the imei, the push channel or the push key
 * is missing.
 */
package com.misavan.own.net;

import android.content.Context;

import com.misavan.own.app.OWN;
import com.misavan.own.box.DebugLog;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.PushHelper;
import com.misavan.own.box.StrUtils;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.net.MidBag;
import com.misavan.own.boot.ApiNet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步设备pushkey
 * <pre>
 * 参数：platform, pkgname, imei, token, os, dids, lang, alias, userId
 * </pre>
 */
public final class PushSyncNet extends ApiNet<MidBag> {

    //单个
    public PushSyncNet(Context context, CameraMate mate) {
        // Header params get the camera and its push kind, and the response is parsed as MidBag.
        super("https://notify.example/icp/sync.html", MidBag.class, new ViewUtil.PushHeaderParams(mate, mate.isMobPush), null);
        //新版
        if (mate.isMobPush) {
            // The mob path sends UTF-8, while the legacy branch below uses GB2312.
            this.contentType = "UTF-8";
            int os = Prefs.getInt2("p_push_using", -1);
            // An unset push-channel preference (-1) falls back to channel 1, so this path always
            // has an os value. The legacy branch instead gives up on -1.
            if (os == -1) {
                os = 1;
            }
            String pushKey = PushHelper.getPushKey(os);
            String imei = ViewUtil.getImei(context);

            DebugLog.log("-----\u5355\u4e2a-MobPush IMEI>"+imei+",token>"+pushKey);
            // Four layouts follow from whether imei is blank and whether pushKey is null. A blank
            // imei drops the imei key, and a null pushKey drops the token key, but only when imei
            // is also blank.
            if (StrUtils.isBlank(imei)) {
                if (pushKey == null) {
                    String[] values = {
                            "ANDROID",
                            context.getPackageName(),
                            String.valueOf(os),
                            toDeviceJson(mate), LocaleUtil.getLanguageTag(), getContact(), String.valueOf(OWN.own().getUserID())
                    };
                    // Seven keys for seven values; the order must match the values array exactly.
                    String[] keys = {"platform", "pkgname", "os", "dids", "lang", "alias", "userId"};
                    paramValues = values;
                    paramKeys = keys;
                } else {
                    String[] values = {
                            "ANDROID",
                            context.getPackageName(),
                            pushKey,
                            String.valueOf(os),
                            toDeviceJson(mate), LocaleUtil.getLanguageTag(), getContact(), String.valueOf(OWN.own().getUserID())
                    };
                    // Eight keys: the same as above with token inserted after pkgname.
                    String[] keys = {"platform", "pkgname", "token", "os", "dids", "lang", "alias", "userId"};
                    paramValues = values;
                    paramKeys = keys;
                }
            } else {
                if (pushKey == null) {
                    DebugLog.log("-----\u5355\u4e2a-key0999999");
                    // With an imei but no push key, the imei fills both the imei and token slots,
                    // so the shared 9-key layout below still lines up.
                    String[] values = {
                            "ANDROID",
                            context.getPackageName(),
                            imei,
                            imei,
                            String.valueOf(os),
                            toDeviceJson(mate), LocaleUtil.getLanguageTag(), getContact(), String.valueOf(OWN.own().getUserID())
                    };
                    paramValues = values;
                } else {
                    DebugLog.log("-----\u5355\u4e2a-key1999999,,os:"+os);
                    String[] values = {
                            "ANDROID",
                            context.getPackageName(),
                            imei,
                            pushKey,
                            String.valueOf(os),
                            toDeviceJson(mate), LocaleUtil.getLanguageTag(), getContact(), String.valueOf(OWN.own().getUserID())
                    };
                    paramValues = values;
                }
                // These keys are shared by both imei branches, each of which builds exactly 9
                // values in this order.
                String[] keys = {"platform", "pkgname", "imei", "token", "os", "dids", "lang", "alias", "userId"};
                paramKeys = keys;
            }
            // Called only after both arrays are set, so the request is built from the layout
            // chosen above.
            prepare();
        } else {
            this.contentType = "GB2312";
            String imei = ViewUtil.getImei(context);
            // 验证imei
            if (StrUtils.isBlank(imei)) {
                // Returning here skips prepare(), so the request gets no parameters. The os and
                // pushKey check below behaves the same way.
                return;
            }
            int os = Prefs.getInt2("p_push_using", -1);
            String pushKey = PushHelper.getPushKey(os);
            // 验证os和pushKey
            if (os == -1 || pushKey == null) {
                return;
            }
            // Even in the single-camera constructor, dids lists every non-mob, non-AP camera
            // rather than only the given one.
            String[] values = {
                    "ANDROID",
                    context.getPackageName(),
                    imei,
                    pushKey,
                    String.valueOf(os),
                    toDevicesJson(false), LocaleUtil.getLanguageTag()
            };
            // Legacy layout: 7 keys, with no alias or userId.
            String[] keys = {"platform", "pkgname", "imei", "token", "os", "dids", "lang"};
            paramValues = values;
            paramKeys = keys;
            prepare();
        }
    }

    //所有
    public PushSyncNet(Context context,boolean isMob) {
        // No camera is passed to the header params, only the push kind.
        super("https://notify.example/icp/sync.html", MidBag.class, new ViewUtil.PushHeaderParams(null, isMob), null);
        //新版
        if (isMob) {
            this.contentType = "UTF-8";
            int os = Prefs.getInt2("p_push_using", -1);
            if (os == -1) {
                os = 1;
            }
            String pushKey = PushHelper.getPushKey(os);
            String imei = ViewUtil.getImei(context);
            if (StrUtils.isBlank(imei)) {
                if(pushKey == null) {
                    String[] values = {
                            "ANDROID",
                            context.getPackageName(),
                            String.valueOf(os),
                            toDevicesJson(true), LocaleUtil.getLanguageTag(), getContact(), String.valueOf(OWN.own().getUserID())
                    };
                    String[] keys = {"platform", "pkgname", "os", "dids", "lang","alias", "userId"};
                    paramValues = values;
                    paramKeys = keys;
                }else{
                    String[] values = {
                            "ANDROID",
                            context.getPackageName(),
                            pushKey,
                            String.valueOf(os),
                            toDevicesJson(true), LocaleUtil.getLanguageTag(), getContact(), String.valueOf(OWN.own().getUserID())
                    };
                    String[] keys = {"platform", "pkgname", "token", "os", "dids", "lang", "alias", "userId"};
                    paramValues = values;
                    paramKeys = keys;
                }
            }else{
                if (pushKey == null) {
                    // As in the single-camera case, a missing push key makes the imei double as
                    // the token.
                    String[] values = {
                            "ANDROID",
                            context.getPackageName(),
                            imei,
                            imei,
                            String.valueOf(os),
                            toDevicesJson(true), LocaleUtil.getLanguageTag(), getContact(), String.valueOf(OWN.own().getUserID())
                    };
                    paramValues = values;
                } else {
                    DebugLog.log("-----os->"+os);
                    String[] values = {
                            "ANDROID",
                            context.getPackageName(),
                            imei,
                            pushKey,
                            String.valueOf(os),
                            toDevicesJson(true), LocaleUtil.getLanguageTag(), getContact(), String.valueOf(OWN.own().getUserID())
                    };
                    paramValues = values;
                }
                String[] keys = {"platform", "pkgname", "imei", "token", "os", "dids", "lang","alias", "userId"};
                paramKeys = keys;
            }
            prepare();
        }else{
            // The legacy path matches the single-camera one, including its early returns that skip
            // prepare().
            this.contentType = "GB2312";
            String imei = ViewUtil.getImei(context);
            // 验证imei
            if (StrUtils.isBlank(imei)) {
                return;
            }
            int os = Prefs.getInt2("p_push_using", -1);
            String pushKey = PushHelper.getPushKey(os);
            // 验证os和pushKey
            if (os == -1 || pushKey == null) {
                return;
            }
            String[] values = {
                    "ANDROID",
                    context.getPackageName(),
                    imei,
                    pushKey,
                    String.valueOf(os),
                    toDevicesJson(false), LocaleUtil.getLanguageTag()
            };
            String[] keys = {"platform", "pkgname", "imei", "token", "os", "dids", "lang"};
            paramValues = values;
            paramKeys = keys;
            prepare();
        }
    }

    /**
     * Returns the stored phone number, else the stored email, else an empty string. Null and empty
     * values are treated alike for both.
     */
    private String   getContact(){
            // 注册的电话号码，没有则用注册的邮箱
            String phone = Prefs.getString3("user_phone", "");
            if(phone == null || "".equals(phone)){
                String email = Prefs.getString3("user_email", "");
                if(email == null || "".equals(email)){
                    return "";
                }else{
                    return email;
                }
            }else{
                return phone;
            }
    }

    /** {"data":[{"did":...,"devtype":...}],"size":1} */
    public String toDeviceJson(CameraMate mate) {
        // Wraps the one camera in a single-element array, so size is always 1, whatever the
        // camera's fields hold.
        JSONArray dids = new JSONArray();
        JSONObject obj;
        JSONObject devices = new JSONObject();
        try {
            obj = new JSONObject();
            obj.put("did", mate.did);
            obj.put("devtype", mate.dev_type);
            dids.put(obj);

            int size = dids.length();
            devices.put("data", dids);
            devices.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure yields an empty string, which is still placed into the dids slot.
            return "";
        }
        return devices.toString();
    }

    /**
     * <pre>
     * 将非AP模式且推送类型符合的摄像头列表转换成字符串
     *  返回的数据格式如下：
     *  {"data": [
     *              {"did": ..., "devtype": ...},
     *              ...
     *           ],
     *   "size": n
     *  }
     * </pre>
     */
    public String toDevicesJson(boolean isMob) {
        JSONObject devices = new JSONObject();
        JSONArray dids = new JSONArray();
        JSONObject obj;
        try {
            // Cameras in AP mode are always skipped, and the rest are kept when their isMobPush
            // flag equals isMob. For example, with A (mob), B (mob, AP) and C (not mob), true
            // gives only A and false gives only C.
            for (CameraMate mate : OWN.own().getCameras()) {
                if(isMob) {
                    if(mate.isMobPush && !mate.isApMode) {
                        obj = new JSONObject();
                        obj.put("did", mate.did);
                        obj.put("devtype", mate.dev_type);
                        dids.put(obj);
                    }
                } else {
                    if(!mate.isMobPush && !mate.isApMode) {
                        obj = new JSONObject();
                        obj.put("did", mate.did);
                        obj.put("devtype", mate.dev_type);
                        dids.put(obj);
                    }
                }
            }
            // With no matching cameras this produces {"data":[],"size":0} rather than an empty
            // string.
            int size = dids.length();
            devices.put("data", dids);
            devices.put("size", size);
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return devices.toString();
    }
}
