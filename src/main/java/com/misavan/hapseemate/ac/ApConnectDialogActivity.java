/*
 * A dialog-styled screen asking whether to continue a hotspot connection. Cancel just closes it;
 * confirm opens either the connect screen or the hotspot connection screen, depending on the
 * static nextTarget, then closes. The static visible flag stays true from onCreate until
 * onDestroy, which lets the hotspot screen avoid opening a second copy.
 */
package com.misavan.hapseemate.ac;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.misavan.hapseemate.R;

public class ApConnectDialogActivity extends AppCompatActivity implements View.OnClickListener {
    public static boolean visible = false;
    /**
     * Set by the caller before it starts this screen: 1 selects the connect screen, and any other
     * value selects the hotspot connection screen.
     */
    public static int nextTarget = 0;

    private TextView cancelView;
    private TextView confirmView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_connect_dialog);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        cancelView = (TextView) findViewById(R.id.tv_exit);
        confirmView = (TextView) findViewById(R.id.tv_yes);
        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);
        visible = true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_exit:
                finish();
                break;
            case R.id.tv_yes:
                if (nextTarget == 1) {
                    Intent intent = new Intent(ApConnectDialogActivity.this, ConnectActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(ApConnectDialogActivity.this, ApConncetActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        visible = false;
    }
}
