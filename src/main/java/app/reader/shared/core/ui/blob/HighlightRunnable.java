package app.reader.shared.core.ui.blob;

import uk.co.dalnotra.reader.ui.blob.BlobKaraokeActivity;

/**
 * One tick of the karaoke metronome, run on the main thread: moves the page and the highlighting
 * to the audio's position.
 */
public class HighlightRunnable implements Runnable {
    public final BlobKaraokeActivity activity;

    public HighlightRunnable(BlobKaraokeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        BlobKaraokeActivity.setPageAndHighlight(activity);
    }
}
