package app.reader.util;

import android.os.AsyncTask;

import app.content.Publication;

/**
 * Sends one publication's pending tracking data to the server with
 * {@link ReaderUtils#syncTrackingData} and applies the answer; the result is true on success.
 */
public class PublicationSyncTask extends AsyncTask<Void, Void, Boolean> {

    /** Told the outcome of a sync on the main thread. */
    public interface Listener {
        void onSyncFinished(boolean success);
    }

    public final Publication publication;
    public final boolean fullSync;
    public final String authToken;
    public final Listener listener;

    /**
     * @param fullSync true to ask the server for its data even when nothing is pending here
     */
    public PublicationSyncTask(Publication publication, boolean fullSync, String authToken, Listener listener) {
        this.publication = publication;
        this.fullSync = fullSync;
        this.authToken = authToken;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return ReaderUtils.syncTrackingData(publication, fullSync, authToken);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onSyncFinished(success);
        }
    }
}
