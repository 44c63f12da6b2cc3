/*
 * Gives the sync framework the binder of one SyncAdapter, shared by every instance of this
 * service.
 */
package app.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the app's {@link SyncAdapter} to Android's sync framework.
 */
public class SyncService extends Service {
    private static SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        synchronized (SyncService.class) {
            // The null check keeps a single adapter when a later service instance is created, and
            // the application context keeps the adapter from holding on to the service.
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
