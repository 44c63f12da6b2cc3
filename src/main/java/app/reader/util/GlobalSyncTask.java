/*
 * Runs in the background over all stored publication records, loads each installed one from its
 * module storage, and syncs its tracking data one after another. It then hands the listener a
 * single flag on the UI thread.
 */
package app.reader.util;

import android.os.AsyncTask;

import app.content.ModuleStorage;
import app.content.Publication;
import app.storage.ModuleRepository;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Syncs the tracking data of every installed publication (download state 3 or 5) with the
 * server; the result is true when every publication synced.
 */
public class GlobalSyncTask extends AsyncTask<Void, Void, Boolean> {

    public final boolean fullSync;
    public final String authToken;
    public final PublicationSyncTask.Listener listener;

    public GlobalSyncTask(boolean fullSync, String authToken, PublicationSyncTask.Listener listener) {
        this.fullSync = fullSync;
        this.authToken = authToken;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = true;
        for (ModuleRepository.Publication record : ModuleRepository.loadAll().values()) {
            if (record.downloadState != 3 && record.downloadState != 5) {
                continue;
            }
            Publication publication = Publication.load(new ModuleStorage(BearApplication.instance, record.code));
            // A publication loaded with code "error" is skipped without clearing success, so on
            // its own it never makes the result false.
            if ("error".equals(publication.code)) {
                continue;
            }
            if (!ReaderUtils.syncTrackingData(publication, fullSync, authToken)) {
                // A failed sync does not stop the loop: the remaining publications still sync, and
                // only the final flag shows the failure.
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With no listener the result is simply dropped.
        if (listener != null) {
            listener.onSyncFinished(success);
        }
    }
}
