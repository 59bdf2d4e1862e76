// Stand-in for Alipay's PayTask (com.alipay.sdk.app.PayTask): there is no Alipay client, so every
// payment page it intercepts ends unpaid, as a payment the user cancelled (result code 6001, no
// return URL). Only a test may set another answer, through setTestResult.
package com.alipay.sdk.app;

import android.app.Activity;
import android.net.Uri;

import com.alipay.sdk.util.H5PayResultModel;

public class PayTask {
    private static String testResultCode = "6001";
    private static String testReturnUrl = "";

    public PayTask(Activity activity) {
    }

    /** Test-only: the answer later payments give. The app never calls this. */
    public static void setTestResult(String resultCode, String returnUrl) {
        testResultCode = resultCode;
        testReturnUrl = returnUrl;
    }

    /**
     * Takes over Alipay's own payment pages (hosts under alipay.com) and reports their result to
     * the callback on a worker thread; any other URL is left to the caller (returns false).
     */
    public boolean payInterceptorWithUrl(String url, boolean showLoading, final H5PayCallback callback) {
        String host = Uri.parse(url).getHost();
        if (host == null || !(host.equals("alipay.com") || host.endsWith(".alipay.com"))) {
            return false;
        }
        // showLoading is ignored and no payment screen ever opens, whereas the real SDK runs its
        // own payment flow before calling back.
        final H5PayResultModel result = new H5PayResultModel(testResultCode, testReturnUrl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.onPayResult(result);
            }
        }).start();
        return true;
    }
}
