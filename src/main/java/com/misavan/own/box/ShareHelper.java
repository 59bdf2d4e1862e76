/*
 * Shares one saved picture or recording with other apps. The file is turned into a content URI and
 * sent in an ACTION_SEND intent that the system chooser offers to every app that accepts the type.
 */
package com.misavan.own.box;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public final class ShareHelper {

    /**
     * Offers the file to other apps through the system chooser. The file is handed over through
     * the app's FileProvider ("PACKAGE.fileprovider") with read permission.
     */
    public static void share(Context context, String path) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent send = new Intent(Intent.ACTION_SEND);
        // Only a path ending in ".mp4" is typed as video; every other file is offered as a PNG
        // image.
        send.setType(path.endsWith(".mp4") ? "video/mp4" : "image/png");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag the receiving app could not open the content URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, null));
    }
}
