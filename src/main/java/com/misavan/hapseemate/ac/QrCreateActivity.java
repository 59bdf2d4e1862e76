/*
 * Encodes the Wi-Fi text into a QR bitmap and keeps the text for the next step. A successful
 * result from that step is passed back to this screen's own caller, and this screen then closes.
 */
package com.misavan.hapseemate.ac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import cn.bingoogolapple.qrcode.core.BGAQRCodeUtil;
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.other.TitleView;

/**
 * Shows the Wi-Fi text from ConnectWifiAC as a QR code for the camera to read. Next goes on to
 * QrConnectSetActivity, which waits for the camera to come online and adds it; its result is
 * passed back to ConnectWifiAC (request 3).
 */
public class QrCreateActivity extends AppCompatActivity {
    private String wifiText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_qr_create);
        TitleView title = findViewById(R.id.acQrCreateTitle);
        title.setTitleRes(R.string.ac_qr_create_title);
        title.setBackFinish(this);

        // ConnectWifiAC puts the text under a blank key; it is read back the same way.
        wifiText = getIntent().getExtras().getString("");
        ImageView codeView = findViewById(R.id.acQrCreateCode);
        // The code is rendered 240 dp wide, converted to pixels for this screen, in black.
        codeView.setImageBitmap(QRCodeEncoder.syncEncodeQRCode(wifiText, BGAQRCodeUtil.dp2px(this, 240), Color.BLACK));

        findViewById(R.id.acQrCreateNext).setOnClickListener(v -> {
            Intent intent = new Intent(this, QrConnectSetActivity.class);
            // The same text is passed on under "SSID_PWD" for the connect step.
            intent.putExtra("SSID_PWD", wifiText);
            startActivityForResult(intent, 1);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as backing out of the connect step, leaves this screen open so
        // the code can be scanned again.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
