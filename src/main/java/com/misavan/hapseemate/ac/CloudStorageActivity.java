/*
 * Shows a web shop of cloud-storage plans for one camera in a WebView and carries out the payments
 * it starts. onCreate reads the device id from the intent, sets up the WebView and its JavaScript
 * bridge, and builds the shop URL. onResume then loads that URL each time the screen returns,
 * behind a loading dialog. Alipay payments are caught from page navigations. WeChat payments and
 * plan-purchase notices arrive through bridge calls from page script. After a payment or purchase,
 * the camera is sent a cloud-status request and the cloud-authorization list is queried again.
 */
package com.misavan.hapseemate.ac;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.old.CustomWebView;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.OWN;
import com.misavan.own.app.Opera;
import com.misavan.own.box.ActivityChecker;
import com.misavan.own.box.CloudAuthManager;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.net2.AesCipher;

import java.util.List;

public class CloudStorageActivity extends AppCompatActivity {

    /**
     * Nulled in onDestroy, so later calls on it must come before destruction.
     */
    private CustomWebView webView;
    /**
     * Camera id from the intent extra "did". It is used in the shop URL and as the target of every
     * command sent from this screen.
     */
    private String deviceId = null;
    private String cloudUrl = null;
    private IWXAPI wxApi;
    /**
     * Non-null only while a page load is pending. onPageFinished dismisses it and clears it, so
     * the next onResume shows a new one.
     */
    private LoadingDialog loadingDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_storage);
        // The same id is used to create the API object and to register it, so the WeChat client
        // can route pay requests made through wxApi back to this app.
        wxApi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID", true);
        wxApi.registerApp("WECHAT_APP_ID");

        Intent intent = getIntent();
        if (intent != null) {
            deviceId = intent.getStringExtra("did");
        }
        // Published in a shared static field so other code can tell which camera this screen
        // serves.
        ViewUtil.currentDid = deviceId;
        TitleView title = findViewById(R.id.acCloudStorageTitle);
        title.setTitle("云存储套餐");
        title.setBackClickListener(this::onTitleBackClick);

        webView = findViewById(R.id.web_pay);
        // Page script reaches the JsBridge methods through a global object named "webkit".
        webView.addJavascriptInterface(new JsBridge(), "webkit");
        WebSettings setting = webView.getSettings();
        setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        setting.setJavaScriptEnabled(true);
        setting.setSavePassword(false);
        setting.setCacheMode( WebSettings.LOAD_NO_CACHE);
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setAllowFileAccess(false);

        webView.setVerticalScrollbarOverlay(true);
        webView.setWebViewClient(new WebClient());

        buildCloudUrl();
    }

    private void onTitleBackClick(View v) {
        goBackOrFinish();
    }

    /**
     * The URL carries the saved login token in plain form and the device id AES-encrypted and then
     * parameter-encoded; only the logged copy has the token masked.
     */
    private void buildCloudUrl()
    {
        String token = Prefs.getString3("token", "");
        String did = ActivityChecker.encodeParam(AesCipher.encryptSecondary(deviceId));
        cloudUrl = "https://cloud-shop.example:8080/suit/index?token=" + token;
        cloudUrl += "&did=" + did;
        Log.i("url",""+cloudUrl.replace("token=" + token, "token=***"));
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        webView.onResume();
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), true);
            loadingDialog.show();
        }
        // Loads the shop on every resume, not only the first, so the page is refreshed after
        // returning from a payment app.
        webView.loadUrl(cloudUrl);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (webView != null) {
            webView.removeAllViews();
            try {
                // destroy is wrapped because a failure while tearing down the WebView should not
                // crash the closing activity; the reference is still cleared afterwards.
                webView.destroy();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
            webView = null;
        }
    }

    /**
     * Back navigation moves through the WebView history first and closes the screen only once no
     * earlier page remains.
     */
    private void goBackOrFinish() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        goBackOrFinish();
    }

    private class WebClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        /**
         * Returning true means the WebView never loads the URL itself; any non-http scheme is
         * therefore dropped silently.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if ((!url.startsWith("http")) && (!url.startsWith("https"))) {
                return true;
            }

            PayTask payTask = new PayTask(CloudStorageActivity.this);
            // Alipay's interceptor decides whether the URL is an H5 payment; if so, it runs the
            // payment natively and reports back through the callback, which may run off the UI
            // thread, hence runOnUiThread for toasts.
            boolean h5pay = payTask.payInterceptorWithUrl(url, true, new H5PayCallback() {
                @Override
                public void onPayResult(final H5PayResultModel result) {
                    result.getResultCode();
                    final String url = result.getReturnUrl();
                    Log.i("CloudStorage", "url = " + url);
                    // A non-empty return URL is treated as success; an empty one means the payment
                    // was cancelled or failed.
                    if (!android.text.TextUtils.isEmpty(url)) {
                        // Skips the 13 characters of "out_trade_no=" and keeps the next 20 as the
                        // order number; if the key starts at index 40, the order number is
                        // characters 53 to 72.
                        int i2 = url.indexOf("out_trade_no=")+13;
                        //存储订单号
                        Prefs.putString("mall_order_no",url.substring(i2,i2+20));
                        // Asks the camera for its current cloud status so it picks up the new
                        // plan, then refreshes the account's device authorizations.
                        byte[] d2 = AVIOCTRLDEFs.SMsgIoctrlGetCloudStatusReq.createBuff(0, 0);
                        CMD_Head mCMD_Head = new CMD_Head(deviceId, 0, 33144, d2);
                        IpCamManager.getInstance().sendCmd(mCMD_Head);
                        CloudAuthManager.getInstance().queryDevices();//查询云存储
                        runOnUiThread(this::showPaySuccess);//成功
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("CloudStorage", "cancel pay");
                                IoCtrl.showToast(CloudStorageActivity.this, "支付失败");

                            }
                        });
                    }
                }

                private void showPaySuccess() {
                    Log.i("onPayResult", "cancel pay");
                    IoCtrl.showToast(CloudStorageActivity.this, "支付成功");
                }
            });

            // URLs that are not payments are loaded in the same WebView, keeping navigation inside
            // the shop.
            if (h5pay == false) {
                view.loadUrl(url);
            }
            return true;
        }
    }

    /**
     * Checks the WeChat SDK first, then falls back to scanning installed packages for the WeChat
     * package name, so a client the SDK misses still counts as installed.
     */
    private boolean isWeChatInstalled(Context context)
    {
        if (!wxApi.isWXAppInstalled()) {
            List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
            if (pinfo != null) {
                for (int i = 0; i < pinfo.size(); i++) {
                    String pn = pinfo.get(i).packageName;
                    if (pn.equals("com.tencent.mm")) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Methods marked JavascriptInterface run on a WebView worker thread, not the UI thread, which
     * is why the UI work goes through runOnUiThread.
     */
    public class JsBridge {
        @JavascriptInterface
        public void wxPayNative(String appId, String partnerId, String prepayId, String nonceStr, String timeStamp, String packageValue, String sign,String order_No) {
            if (isWeChatInstalled(CloudStorageActivity.this)) {
                PayReq request = new PayReq();

                request.appId = appId;
                request.partnerId = partnerId;
                request.prepayId = prepayId;
                request.nonceStr = nonceStr;
                request.timeStamp = timeStamp;
                request.packageValue = packageValue;
                request.sign = sign;

                wxApi.sendReq(request);
                Prefs.putString("mall_order_no",order_No);
            } else {
                SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                dialog.show(CloudStorageActivity.this, getString(R.string.dialog_hint), getString(R.string.wechat_not_install), getString(R.string.recode_setting_off), view -> {

                    dismissHintDialog(dialog, view);
                });
            }
        }

        private static void dismissHintDialog(SingleButtonDialog dialog, View view) {
            dialog.dismiss();
        }

        @JavascriptInterface
        public void getSuitOk() {
            Log.i("CloudStorage", "getSuitOk");

            byte[] d2 = AVIOCTRLDEFs.SMsgIoctrlGetCloudStatusReq.createBuff(0, 0);
            CMD_Head mCMD_Head = new CMD_Head(deviceId, 0, 33144, d2);
            IpCamManager.getInstance().sendCmd(mCMD_Head);

            CameraMate mate  = OWN.own().getHost(deviceId);
            if (mate != null) {
                mate.cloudSwitch = 1;//可设置云存储
                mate.cloudstatus = "0";//可用
            }

            CloudAuthManager.getInstance().queryDevices();

            runOnUiThread(this::reloadWebView);
        }

        private void reloadWebView() {
            webView.reload();
        }

        @JavascriptInterface
        public void onError(int errorCode)
        {
            Log.i("CloudStorage", "onError:" + errorCode);
            runOnUiThread(this::showTokenExpiredDialog);
        }

        private void showTokenExpiredDialog() {
            // Posts a camera-disconnect event before asking the user to sign in again, since the
            // saved token no longer works.
            EventBusHolder.get(CloudStorageActivity.this).post(new Opera.CameraDisConnect());

            SingleButtonDialog dialog = SingleButtonDialog.getInstance();
            dialog.show(CloudStorageActivity.this, getText(R.string.dialog_hint).toString(), getString(R.string.the_token_overdue_invalid), getString(R.string.recode_setting_off), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // The invalid-token handling runs only after the user confirms the dialog.
                    ViewUtil.onTokenInvalid(CloudStorageActivity.this);
                }
            });
        }
    }
}
