/*
 * Hosts a sync adapter for the system sync framework. onCreate builds one SyncAdapter in a static
 * field under a lock, so all service instances share it and only one is made, and onBind returns
 * its binder. A sync run transfers nothing and only notifies observers of
 * TempAccountProvider.dataUri.
 */
package com.misavan.hapseemate.io;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

public class TempSyncService extends Service {
    private static SyncAdapter syncAdapter = null;
    private static final Object lock = new Object();

    public void onCreate() {
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }


    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    static class SyncAdapter extends AbstractThreadedSyncAdapter {

        public SyncAdapter(Context context, boolean autoInitialize) {
            super(context, autoInitialize);
        }


        public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
            // Passing false for syncToNetwork keeps this change notice from requesting another
            // sync.
            getContext().getContentResolver().notifyChange(TempAccountProvider.dataUri, null, false);
        }
    }
}
