/*
 * Shows a QR code that lets another user take a share of a device. On create it reads the device
 * fields from the launching intent and posts them, with the stored token and a millisecond
 * timestamp, to a sign endpoint. QrcodeHandler receives the reply on the main thread, builds a
 * JSON payload from the same fields plus the returned sign, encrypts it and encodes it as a bitmap
 * on a worker thread. Showing the bitmap starts a five-minute countdown on the refresh button,
 * after which a new sign can be requested. The bitmap sits in a static field and is recycled, and
 * the countdown cancelled, on back or destroy.
 */
package com.misavan.hapseemate.ac;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.OWN;
import com.misavan.own.app.Opera;
import com.misavan.own.net2.AesCipher;
import com.misavan.own.net2.FormPostTask;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.old.GsonResultBean;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DeviceShareQrcodeActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView qrcodeView;
    private Button refreshButton;
    /**
     * Timestamp sent with the sign request; the handler copies this same value into the QR
     * payload, so it is set only in requestSign.
     */
    private long time = 0;
    /**
     * This one handler both receives the sign reply and runs the countdown, so removing its
     * callbacks stops the timer.
     */
    private QrcodeHandler handler = new QrcodeHandler(this);
    /**
     * Static, so one bitmap is shared by every instance of this activity; it is written on the
     * encoding thread and read on the UI thread.
     */
    private static Bitmap qrBitmap;
    private String did;
    private String deviceId;
    private String devicePwd;
    private String deviceName;
    private int access;
    private int countdown = 5 * 60;//刷新按钮倒计时，单位秒
    /**
     * Ticks once per second. Starting from 300, the first tick shows 299s. On the tick that
     * reaches 0 it stops rescheduling, enables the button and resets the counter to 300 for the
     * next code.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            countdown--;
            if (countdown > 0) {
                handler.postDelayed(this, 1000);
                refreshButton.setText(getText(R.string.share_code_refresh) + "(" + countdown + "s)");
            } else {
                handler.removeCallbacks(this);
                refreshButton.setEnabled(true);
                refreshButton.setText(getText(R.string.share_code_refresh));
                countdown = 5 * 60;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share_qrcode);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initTitle();
        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            did = intent.getStringExtra("_did");
            deviceId = intent.getStringExtra("deviceId");
            devicePwd = intent.getStringExtra("dev_pwd");
            access = intent.getIntExtra("access", 0);
            deviceName = intent.getStringExtra("name");
            // Runs only when an intent exists; with none, the button stays disabled and no code is
            // shown.
            requestSign();
        }
    }

    private void requestSign() {
        time = System.currentTimeMillis();
        Map<String, String> param = new HashMap<>();
        // An empty string is sent when no token is stored.
        param.put("token", Prefs.getString("token", ""));
        param.put("did", did);
        param.put("deviceId", deviceId);
        param.put("access", String.valueOf(access));
        param.put("time", String.valueOf(time));

        Map<String, String> map = new HashMap<>();
        map.put("url", "https://share.example/deviceShare/getSign.html");
        // The reply comes back through handler with code 0, which the case 0 branch of
        // handleMessage processes.
        new FormPostTask(handler, 0).execute(map, param);
    }

    private void initViews() {
        qrcodeView = (ImageView) findViewById(R.id.iv_qrcode);
        refreshButton = (Button) findViewById(R.id.btn_refresh_qrcode);
        // Stays disabled until a code's countdown has run out or the sign request gets no usable reply.
        refreshButton.setEnabled(false);
        refreshButton.setOnClickListener(this);
    }

    private void initTitle() {
        TitleView titleView = (TitleView) findViewById(R.id.acDeviceShareQrcodeTitle);
        titleView.setTitleRes(R.string.share_device);
        titleView.setBackClickListener(view -> onTitleBackClicked(view));
    }

    private void onTitleBackClicked(View v) {
        // Recycles the bitmap and stops the countdown before finishing, and onDestroy repeats
        // this; the isRecycled check makes the second call do nothing to the bitmap.
        releaseQrcode();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_refresh_qrcode:
                // Reachable only while the button is enabled, which means after a countdown ends
                // or after a failed request.
                requestSign();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseQrcode();
    }

    private void releaseQrcode() {
        if (qrBitmap != null && !qrBitmap.isRecycled()) {
            qrBitmap.recycle();
        }

        handler.removeCallbacks(countdownTask);
    }

    /**
     * 消息处理
     */
    private class QrcodeHandler extends Handler {
        /**
         * A weak reference means a pending message or countdown does not keep a finished activity
         * alive; handleMessage drops the message once it is cleared.
         */
        private final WeakReference<DeviceShareQrcodeActivity> activityRef;

        public QrcodeHandler(DeviceShareQrcodeActivity activity) {
            activityRef = new WeakReference<DeviceShareQrcodeActivity>(activity);
        }

        /**
         * Runs on a worker thread started from handleMessage, so encoding a 200 dp square (600 px
         * at density 3) stays off the UI thread; display is then handed back to the UI thread. A
         * null bitmap leaves the view and button unchanged.
         */
        private static void generateQrcode(String content, DeviceShareQrcodeActivity activity) {
            Log.i("input_account", Thread.currentThread().getName() + "--aaaa name");
            int qRCodeSize = BGAQRCodeUtil.dp2px(activity, 200);
            qrBitmap = QRCodeEncoder.syncEncodeQRCode(content, qRCodeSize, Color.BLACK);
            if(null != qrBitmap) {
                activity.runOnUiThread(() -> showQrcode(activity));
            }
        }

        private static void showQrcode(final DeviceShareQrcodeActivity activity) {
            activity.qrcodeView.setImageBitmap(qrBitmap);
            activity.refreshButton.setEnabled(false);
            // The first tick comes after one second, and countdownTask keeps rescheduling itself
            // from there.
            activity.handler.postDelayed(activity.countdownTask, 1000);//开始倒计时
        }

        private static void dismissAndLogout(SingleButtonDialog dialog, DeviceShareQrcodeActivity activity, final View view) {
            dialog.dismiss();
            ViewUtil.logout(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final DeviceShareQrcodeActivity activity = activityRef.get();
            if (null == activity) {
                return;
            }

            switch (msg.what) {
                case 0:
                    // With no reply body it shows a network error and enables the button so the
                    // user can retry.
                    if (msg.obj == null) {
                        IoCtrl.showMessage(activity, activity.getString(R.string.net_work_err));
                        activity.refreshButton.setEnabled(true);
                        return;
                    }
                    Gson gs = new Gson();
                    GsonResultBean<String> object;
                    try {
                        object = gs.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                        }.getType());
                    } catch (JsonParseException e) {
                        // Malformed JSON is treated the same as no reply.
                        object = null;
                    }
                    if (null == object) {
                        IoCtrl.showMessage(activity, activity.getString(R.string.net_work_err));
                        activity.refreshButton.setEnabled(true);
                    } else if ("0".equals(object.getStatus())) {
                        String sign = object.getData();
                        Log.i("AppLog", "-----activity.access" + activity.access);

                        JsonObject json = new JsonObject();
                        json.addProperty("type", 0);
                        json.addProperty("did", activity.did);
                        json.addProperty("deviceId", activity.deviceId);
                        json.addProperty("access", activity.access);
                        // This is the same time value that requestSign sent with the sign request.
                        json.addProperty("time", activity.time);
                        json.addProperty("masterId", OWN.own().getUserID());
                        json.addProperty("sign", sign);
                        json.addProperty("pwd", activity.devicePwd);
                        json.addProperty("name", activity.deviceName);

                        String content = json.toString();

                        // The payload is encrypted with AesCipher.encryptPrimary before encoding,
                        // so the QR holds the ciphertext rather than the readable JSON.
                        String encodestar = AesCipher.encryptPrimary(content);

                        if (!TextUtils.isEmpty(content)) {
                            new Thread(() -> generateQrcode(encodestar, activity)).start();
                        }
                    } else if ("-3".equals(object.getStatus())) {
                        // Status "-3" posts a CameraDisConnect event and shows a one-button dialog
                        // whose button dismisses it and logs the user out.
                        EventBusHolder.get(DeviceShareQrcodeActivity.this).post(new Opera.CameraDisConnect());
                        SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                        dialog.show(activity, activity.getString(R.string.dialog_hint), activity.getString(R.string.the_token_overdue_invalid), activity.getString(R.string.recode_setting_off), view -> dismissAndLogout(dialog, activity, view));
                    } else {
                        // Any other status shows the error text from the reply.
                        IoCtrl.showMessage(activity, object.getError());
                    }
                    break;
            }
        }
    }
}
