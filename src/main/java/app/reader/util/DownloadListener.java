package app.reader.util;

/**
 * Told on the main thread whether a {@link DownloadTask} got its download enqueued.
 */
public interface DownloadListener {

    default void onDownloadEnqueued(boolean enqueued) {
    }
}
