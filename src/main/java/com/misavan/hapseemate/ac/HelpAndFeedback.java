/*
 * Shows a fixed help page in a WebView and lets its pages upload files. Back, from the hardware
 * key or the title bar, walks the WebView history before closing the activity. Every link opens
 * inside the same WebView. When a page asks for a file, HelpChromeClient hands its callback to
 * openFileChooser, which starts a system content picker under request code 51426. onActivityResult
 * turns the picked item or items into URIs, passes them to the stored callback and clears it.
 */
package com.misavan.hapseemate.ac;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.old.CustomWebView;
import com.misavan.hapseemate.ui.other.TitleView;

public class HelpAndFeedback extends AppCompatActivity {
    private String helpUrl;
    private CustomWebView webView;

    /**
     * Pending chooser callbacks. HelpChromeClient always passes null for this single-URI form, so
     * only callers that pass it directly fill it.
     */
    protected ValueCallback<Uri> filePathCallback;
    protected ValueCallback<Uri[]> filePathCallbackLollipop;
    /**
     * MIME filter given to the picker, which limits the choices to images.
     */
    protected String mimeType = "image/*";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ac_web);
        initWebView();
        initUrl();
        loadHelpPage();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void initWebView() {
        TitleView titleView = (TitleView) findViewById(R.id.acWebTitle);
        webView = (CustomWebView) findViewById(R.id.acWebContent);

        // 初始化标题
        titleView.setup(R.string.fm_me_help, true, true);
        titleView.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        titleView.setCloseFinish(this);

        //设置webview
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        // 缓存模式如下：//
        // LOAD_CACHE_ONLY: 不使用网络，只读取本地缓存数据//
        // LOAD_DEFAULT: （默认）根据cache-control决定是否从网络上取数据。//
        // LOAD_NO_CACHE: 不使用缓存，只从网络获取数据。//
        // LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。//
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setLayoutAlgorithm(
                WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setGeolocationEnabled(true);
        webView.setInitialScale(100);
        // Mixed content mode exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebViewClient(new HelpWebViewClient());
        webView.setWebChromeClient(new HelpChromeClient());
    }

    /**
     * Loading the URL itself and returning true keeps every navigation in this WebView instead of
     * handing it to another app.
     */
    private static class HelpWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (view != null && url != null) {
                view.loadUrl(url);
            }
            return true;
        }
    }

    private class HelpChromeClient extends WebChromeClient {
        //Android 5.0+
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning false instead tells WebView that no chooser was shown.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                boolean isMultiple = true;
                // MODE_OPEN_MULTIPLE allows several picks; any other mode allows one.
                if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                    isMultiple = true;
                } else {
                    isMultiple = false;
                }
                HelpAndFeedback.this.openFileChooser(null, filePathCallback, isMultiple);

                return true;
            }
            return false;
        }
    }

    protected void openFileChooser(ValueCallback<Uri> valueCallback, ValueCallback<Uri[]> valueCallback2, boolean allowMultiple) {
        // A callback left from an earlier request is answered with null first, because WebView
        // expects each callback to receive a value before a new one replaces it.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }

        filePathCallback = valueCallback;

        if (filePathCallbackLollipop != null) {
            filePathCallbackLollipop.onReceiveValue(null);
        }

        filePathCallbackLollipop = valueCallback2;

        //Intent for File Chooser
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);

        if (allowMultiple) {
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        i.setType(mimeType);

        // 51426 is the request code that onActivityResult matches.
        startActivityForResult(Intent.createChooser(i, "选择文件"), 51426);
    }

    private void initUrl() {
        helpUrl = "https://support.example";
    }

    private void loadHelpPage() {
        webView.loadUrl(helpUrl);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 51426:
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        if (filePathCallback != null) {
                            // The single-URI callback receives the one picked item.
                            filePathCallback.onReceiveValue(intent.getData());
                            filePathCallback = null;
                        } else if (filePathCallbackLollipop != null) {
                            Uri[] dataUris = null;

                            try {
                                // A single pick arrives as the data string, and several picks
                                // arrive as clip data; three images, for example, give a
                                // three-element array. If neither is set or reading them throws,
                                // the callback receives null.
                                if (intent.getDataString() != null) {
                                    dataUris = new Uri[] { Uri.parse(intent.getDataString()) };
                                } else {
                                    if (intent.getClipData() != null) {
                                        final int numSelectedFiles = intent.getClipData().getItemCount();

                                        dataUris = new Uri[numSelectedFiles];

                                        for (int i = 0; i < numSelectedFiles; i++) {
                                            dataUris[i] = intent.getClipData().getItemAt(i).getUri();
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }

                            filePathCallbackLollipop.onReceiveValue(dataUris);
                            filePathCallbackLollipop = null;
                        }
                    }
                } else {
                    // On cancel or failure the pending callback is answered with null so the page
                    // can ask again.
                    if (filePathCallback != null) {
                        filePathCallback.onReceiveValue(null);
                        filePathCallback = null;
                    } else {
                        if (filePathCallbackLollipop != null) {
                            filePathCallbackLollipop.onReceiveValue(null);
                            filePathCallbackLollipop = null;
                        }
                    }
                }

                break;
        }
    }
}
