/*
 * Writes a PNG holding a QR code, opens the scanner activity by class name and checks that it asks
 * for an image. It then feeds the file back as the picked result and checks that the decoded text
 * comes back as the activity's result.
 */
package com.misavan.hapseemate.ac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;


import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** D4/D7: the scanner screen, opened by class name, answers the text of the QR code in the picked image. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureActivityTest {

    @Test
    public void picksImageAndReturnsDecodedText() throws Exception {
        String text = "AIOT-000123-ABCDE";
        // A 200 by 200 matrix, the same size as the bitmap, so pixel (x, y) maps one to one.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Set modules become black and unset ones white; NATIVE graphics mode lets setPixel and
        // compress produce real image data.
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++)
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The class is reached by name through Class.forName, so the test compiles without
        // importing it; a missing class throws ClassNotFoundException.
        intent.setClassName(RuntimeEnvironment.getApplication(), "com.google.zxing.activity.CaptureActivity");
        intent.putExtra("from", 0);
        Activity scanner = Robolectric.buildActivity(
                Class.forName("com.google.zxing.activity.CaptureActivity").asSubclass(Activity.class), intent).setup().get();

        ShadowActivity shadow = shadowOf(scanner);
        // The scanner starts its image picker during setup, so the first started intent is the
        // pick request.
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // Hands back the file's URI as the picker's answer; the scanner must then finish with the
        // text under RESULT.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(text, shadow.getResultIntent().getStringExtra("RESULT"));
    }
}
