/*
 * Runs the app's global sync when the platform's sync framework asks for it. It blocks the sync
 * thread until GlobalSyncTask finishes on the shared executor and reports failure through the
 * SyncResult stats.
 */
package app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.AsyncTask;
import android.os.Bundle;

import app.reader.util.GlobalSyncTask;
import app.reader.util.ReaderUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import uk.co.dalnotra.reader.core.BearApplication;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Context context = BearApplication.instance;

        if (!ReaderUtils.isLoggedIn(context)) {
            // Without a login, no sync is attempted and an authentication error is recorded for
            // the framework.
            syncResult.stats.numAuthExceptions = 1L;

            return;
        }

        String authToken = ReaderUtils.getAuthToken(context);
        GlobalSyncTask globalSyncTask = new GlobalSyncTask(true, authToken, null);

        Executor executor = ReaderUtils.getExecutor();
        AsyncTask<Void, Void, Boolean> asyncTask = globalSyncTask.executeOnExecutor(executor);

        boolean success = false;
        try {
            // get blocks this thread, which the framework runs off the main thread, until the task
            // returns its result.
            success = asyncTask.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        if (!success) {
            // An interrupt, a task exception or a false result all leave success false, and each
            // is reported as an I/O error.
            syncResult.stats.numIoExceptions = 1L;
        }
    }

}
