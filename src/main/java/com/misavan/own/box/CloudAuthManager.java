/*
 * Fetches temporary cloud-storage credentials and the account's device list from two web
 * endpoints, then starts and configures a CloudArchiveManager for each eligible camera.
 * queryDevices posts a form whose reply reaches the handler as message 200 and goes to
 * applyCameraBag, which merges server records into the global camera list from OWN and then calls
 * refreshAuth. refreshAuth either reuses the keys already held in ViewUtil's static fields or
 * requests new ones, whose reply arrives as message 100. The ViewUtil key fields and deviceId are
 * shared with other code, and start2 receives whatever context was last given to setContext.
 */
package com.misavan.own.box;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.tencent.bugly.crashreport.CrashReport;
import com.misavan.own.app.OWN;
import com.misavan.own.md.mate.Camera;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.net.Auth;
import com.misavan.own.md.net.CameraBag;
import com.misavan.own.net2.AesCipher;
import com.misavan.own.net2.FormPostTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CloudAuthManager {
    /**
     * A single shared instance, created on the first getInstance call.
     */
    private static CloudAuthManager instance = null;
    private Context context;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the manager. The what
     * codes 100 and 200 match the codes passed to FormPostTask in refreshAuth and queryDevices.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Auth al = null;
            switch (msg.what) {
                case 100:
                    if (msg.obj != null) {
                        try {
                            // A parse failure is reported to Bugly and leaves al null, so the
                            // reply is ignored and the stored keys stay as they were.
                            al = JSON.parseObject(msg.obj.toString(), Auth.class);
                        } catch (Exception e) {
                            CrashReport.postCatchedException(e);
                        }
                        // New keys are accepted only when code is 0 and the error text equals this
                        // exact success message.
                        if (al != null && al.code.intValue() == 0 && "get ast success".equals(al.error)) {
                            ViewUtil.accessKey = al.data.access;
                            ViewUtil.secretKey = al.data.secret;
                            ViewUtil.securityToken = al.data.securitytoken;
                            // A blank deviceId configures every eligible camera with false.
                            // Otherwise deviceId is cleared first and every camera in this loop
                            // gets true, so the true flag lasts one round only.
                            if (StrUtils.isBlank(ViewUtil.deviceId)) {
                                for (CameraMate cm : OWN.own().getCameras()) {
                                    // A camera is eligible when cloudstatus is non-null, is not
                                    // "-2", and the camera is not a shared device.
                                    if (cm.cloudstatus != null && !cm.cloudstatus.equals("-2") && !cm.isShareDevice) {
                                        if (cm.obsManager == null) {
                                            cm.obsManager = new CloudArchiveManager();
                                        }
                                        // start2 runs on every refresh, including when the manager
                                        // already existed.
                                        cm.obsManager.start2(CloudAuthManager.this.context);
                                        cm.obsManager.configure(cm.did, cm.bucketName, ViewUtil.accessKey, ViewUtil.secretKey, ViewUtil.securityToken, false);
                                    }
                                }
                                break;
                            } else {
                                ViewUtil.deviceId = "";
                                for (CameraMate cm2 : OWN.own().getCameras()) {
                                    if (cm2.cloudstatus != null && !cm2.cloudstatus.equals("-2") && !cm2.isShareDevice) {
                                        if (cm2.obsManager == null) {
                                            cm2.obsManager = new CloudArchiveManager();
                                        }
                                        cm2.obsManager.start2(CloudAuthManager.this.context);
                                        cm2.obsManager.configure(cm2.did, cm2.bucketName, ViewUtil.accessKey, ViewUtil.secretKey, ViewUtil.securityToken, true);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    break;
                case 200:
                    if (msg.obj != null) {
                        CloudAuthManager.this.applyCameraBag(msg.obj.toString());
                        break;
                    }
                    break;
            }
            // Runs after the switch for every message, including unknown what codes.
            super.handleMessage(msg);
        }
    };

    public static CloudAuthManager getInstance() {
        if (instance == null) {
            instance = new CloudAuthManager();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Sends the stored login token with empty did and type; the reply is handled as message 200,
     * which ends in applyCameraBag.
     */
    public void queryDevices() {
        Map<String, String> taskArgs = new HashMap<>();
        taskArgs.put("token", Prefs.getString3("token", ""));
        taskArgs.put("did", "");
        taskArgs.put("type", "");
        Map<String, String> taskInput = new HashMap<>();
        taskInput.put("url", "https://user.example/device/suit/queryDevs.html");
        new FormPostTask(this.messageHandler, 200).execute(taskInput, taskArgs);
    }

    public void refreshAuth() {
        DebugLog.log("----refreshauth()");
        // The request is skipped only when all three keys are non-empty; any empty key forces a
        // new credential request.
        if (ViewUtil.accessKey.length() > 0 && ViewUtil.secretKey.length() > 0 && ViewUtil.securityToken.length() > 0) {
            if (StrUtils.isBlank(ViewUtil.deviceId)) {
                DebugLog.log("----refreshauth()1");
                for (CameraMate cm : OWN.own().getCameras()) {
                    if (cm.cloudstatus != null && !cm.cloudstatus.equals("-2") && !cm.isShareDevice) {
                        if (cm.obsManager == null) {
                            cm.obsManager = new CloudArchiveManager();
                        }
                        cm.obsManager.start2(this.context);
                        cm.obsManager.configure(cm.did, cm.bucketName, ViewUtil.accessKey, ViewUtil.secretKey, ViewUtil.securityToken, false);
                    }
                }
                // Returns without a network call; the cached keys are reused as they are.
                return;
            }
            DebugLog.log("----refreshauth()2");
            ViewUtil.deviceId = "";
            for (CameraMate cm2 : OWN.own().getCameras()) {
                if (cm2.cloudstatus != null && !cm2.cloudstatus.equals("-2") && !cm2.isShareDevice) {
                    if (cm2.obsManager == null) {
                        cm2.obsManager = new CloudArchiveManager();
                    }
                    cm2.obsManager.start2(this.context);
                    cm2.obsManager.configure(cm2.did, cm2.bucketName, ViewUtil.accessKey, ViewUtil.secretKey, ViewUtil.securityToken, true);
                }
            }
            return;
        }
        DebugLog.log("----refreshauth()3");
        // The reply to this request is handled as message 100, which stores the new keys and runs
        // the same configuration loop.
        Map<String, String> taskArgs = new HashMap<>();
        taskArgs.put("token", Prefs.getString3("token", ""));
        taskArgs.put("did", "");
        Map<String, String> taskInput = new HashMap<>();
        taskInput.put("url", "https://market.example:8080/access/ast");
        new FormPostTask(this.messageHandler, 100).execute(taskInput, taskArgs);
    }

    private void applyCameraBag(String data) {
        CameraBag cb = null;
        ArrayList arrayList = null;
        try {
            CameraBag parsed = JSON.parseObject(data, CameraBag.class);
            // onMates is read only for a parsed reply with status "0"; in any other case the list
            // stays null.
            arrayList = (parsed == null || !"0".equals(parsed.status)) ? null : parsed.onMates();
            cb = parsed;
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
        }
        // A parse failure leaves cb null, so nothing is changed and refreshAuth is not called.
        if (cb != null && "0".equals(cb.status)) {
            if (arrayList != null) {
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    Camera scam = (Camera) it.next();
                    // uid and pwd are decrypted before the CameraMate is built. The optional
                    // fields below are copied only when non-null, so the constructor's values
                    // remain otherwise.
                    CameraMate nu = new CameraMate(scam.id.intValue(), scam.name, AesCipher.decryptSecondary(scam.uid), AesCipher.decryptSecondary(scam.pwd), scam.type);
                    nu.isShareDevice = scam.isShareDevice;
                    if (scam.shareDeviceId != null) {
                        nu.shareDeviceId = scam.shareDeviceId;
                    }
                    nu.remoteId = scam.id.toString();
                    if (scam.shareAccess != null) {
                        nu.access = scam.shareAccess;
                    }
                    if (scam.suitState != null) {
                        nu.cloudstatus = scam.suitState;
                    }
                    if (scam.masterId != null) {
                        nu.shareMasterId = scam.masterId;
                    }
                    if (scam.bucketName != null) {
                        nu.bucketName = scam.bucketName;
                    }
                    if (scam.recordSwitch != null) {
                        nu.cloudSwitch = scam.recordSwitch;
                    }
                    nu.setPlatForm("ppcs");
                    // The snapshot path is read from preferences under the did followed by
                    // "snapshot".
                    nu.path = Prefs.getString3(nu.did + "snapshot", "");
                    // For a known did, only selected fields are copied onto the stored record. Its
                    // isShareDevice, shareDeviceId and path keep their stored values.
                    if (hasCamera(nu.did)) {
                        // If getHost returns null, this server record is skipped.
                        CameraMate c = OWN.own().getHost(nu.did);
                        if (c != null) {
                            c.access = nu.access;
                            c.cloudstatus = nu.cloudstatus;
                            c.shareMasterId = nu.shareMasterId;
                            c.pw = nu.pw;
                            c.remoteId = nu.remoteId;
                            c.name = nu.name;
                            c.bucketName = nu.bucketName;
                            c.cloudSwitch = nu.cloudSwitch;
                            // Eligibility here uses the stored isShareDevice, before the access
                            // check below can set it.
                            if (c.cloudstatus != null && !c.cloudstatus.equals("-2") && !c.isShareDevice) {
                                if (c.obsManager == null) {
                                    c.obsManager = new CloudArchiveManager();
                                }
                                c.obsManager.start2(this.context);
                                if (StrUtils.isBlank(ViewUtil.deviceId)) {
                                    c.obsManager.configure(c.did, c.bucketName, ViewUtil.accessKey, ViewUtil.secretKey, ViewUtil.securityToken, false);
                                } else {
                                    // Clearing deviceId here means only the first eligible camera
                                    // gets true. For example, with deviceId "x" and eligible
                                    // cameras A then B, A is configured with true and B with
                                    // false.
                                    ViewUtil.deviceId = "";
                                    c.obsManager.configure(c.did, c.bucketName, ViewUtil.accessKey, ViewUtil.secretKey, ViewUtil.securityToken, true);
                                }
                            }
                            // A positive access value marks the stored camera as shared after
                            // configuration, so the flag takes effect from the next refresh.
                            if (c.access > 0) {
                                c.isShareDevice = true;
                            }
                        }
                    } else if (!(nu.cloudstatus == null || nu.cloudstatus.equals("-2") || nu.isShareDevice)) {
                        if (nu.obsManager == null) {
                            nu.obsManager = new CloudArchiveManager();
                        }
                        nu.obsManager.start2(this.context);
                        if (StrUtils.isBlank(ViewUtil.deviceId)) {
                            nu.obsManager.configure(nu.did, nu.bucketName, ViewUtil.accessKey, ViewUtil.secretKey, ViewUtil.securityToken, false);
                        } else {
                            ViewUtil.deviceId = "";
                            nu.obsManager.configure(nu.did, nu.bucketName, ViewUtil.accessKey, ViewUtil.secretKey, ViewUtil.securityToken, true);
                        }
                    }
                }
            }
            // Runs when the list is non-empty and its first entry is non-null. refreshAuth then
            // configures the eligible cameras again with the cached keys, or requests new keys if
            // any key is empty.
            if (OWN.own().getCameras().size() > 0 && OWN.own().getCameras().get(0) != null) {
                refreshAuth();
            }
        }
    }

    /**
     * Linear search of the global camera list by did; an empty list returns false.
     */
    private boolean hasCamera(String mdid) {
        if (OWN.own().getCameras().size() <= 0) {
            return false;
        }
        for (CameraMate cm : OWN.own().getCameras()) {
            if (cm.did.equals(mdid)) {
                return true;
            }
        }
        return false;
    }
}
