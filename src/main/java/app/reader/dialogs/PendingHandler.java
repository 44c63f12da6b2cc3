package app.reader.dialogs;

import android.os.Handler;
import android.os.Looper;

import app.content.Publication;
import app.reader.util.ReaderUtils;

/**
 * Work that waits until the reader is in front: the publication's tracking data are sent to the
 * server once the reader has resumed, and not while it is paused.
 */
public class PendingHandler {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable pendingRunnable;

    public PendingHandler(final Publication publication) {
        pendingRunnable = new Runnable() {
            @Override
            public void run() {
                ReaderUtils.startPublicationSync(publication, false);
            }
        };
    }

    public void runPending() {
        handler.post(pendingRunnable);
    }
}
