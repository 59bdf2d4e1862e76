/*
 * Shows the Wi-Fi setup tip detail layout and sets its title bar text, with the title's back
 * action bound to this activity.
 */
package com.misavan.hapseemate.ac;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.other.TitleView;

/**
 * @description: wifi配网界面的标题与标题返回
 */
public class WifiConfigTipDetailActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_config_tip_detail);
        initTitle();
    }
    /**
     * 初始化标题
     */
    private void initTitle() {
        TitleView title = findViewById(R.id.acWifiConfigTipDetailTitle);
        title.setTitleRes(R.string.wifi_connect);
        title.setBackFinish(this);
    }
}
