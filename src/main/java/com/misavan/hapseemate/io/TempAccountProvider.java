/*
 * A content provider with no storage behind it: onCreate reports success, query and insert return
 * null, delete and update report zero rows, and getType returns an empty string. TempSyncService
 * notifies observers of dataUri after each sync run.
 */
package com.misavan.hapseemate.io;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class TempAccountProvider extends ContentProvider {
    public static final Uri dataUri = Uri.parse("content://com.icare.ihomecare.provider/data");

    public boolean onCreate() {
        return true;
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return new String();
    }
}
