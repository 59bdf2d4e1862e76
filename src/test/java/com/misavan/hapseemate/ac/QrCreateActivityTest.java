/*
 * Opens the QR page with the Wi-Fi text in its extras, reads back the bitmap of its image view and
 * decodes it to compare with the text. It then presses Next and checks both the pairing intent and
 * that the pairing result is passed on.
 */
package com.misavan.hapseemate.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.misavan.hapseemate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** D2: the Wi-Fi text is shown as a QR code; the pairing screen's result goes back to ConnectWifiAC. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCreateActivityTest {

    @Test
    public void showsTheTextAsQrCodeAndPassesThePairingResultBack() throws Exception {
        String text = "3F9CShome-wifisecret123";
        Bundle extras = new Bundle();
        extras.putString("", text);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrCreateActivity.class).putExtras(extras);
        QrCreateActivity page = Robolectric.buildActivity(QrCreateActivity.class, intent).setup().get();

        // Assumes the image view holds a BitmapDrawable; any other drawable makes the cast throw.
        Bitmap code = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.acQrCreateCode)).getDrawable()).getBitmap();
        int width = code.getWidth();
        int height = code.getHeight();
        int[] pixels = new int[width * height];
        // Fills ARGB ints row by row with a stride of width, the layout RGBLuminanceSource
        // expects.
        code.getPixels(pixels, 0, width, 0, 0, width, height);
        // HybridBinarizer turns the luminance into black and white; decode throws
        // NotFoundException when no code is found.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        assertEquals(text, new QRCodeReader().decode(image).getText());

        page.findViewById(R.id.acQrCreateNext).performClick();
        Intent pairing = shadowOf(page).getNextStartedActivity();
        assertEquals(QrConnectSetActivity.class.getName(), pairing.getComponent().getClassName());
        assertEquals(text, pairing.getStringExtra("SSID_PWD"));

        // Returning OK with a did extra must make the page finish with the same code and that did
        // in its own result.
        shadowOf(page).receiveResult(pairing, Activity.RESULT_OK, new Intent().putExtra("did", "AIOT-000001-ABCDE"));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("AIOT-000001-ABCDE", shadowOf(page).getResultIntent().getStringExtra("did"));
    }
}
