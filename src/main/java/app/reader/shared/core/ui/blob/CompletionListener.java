package app.reader.shared.core.ui.blob;

import android.media.MediaPlayer;

import app.reader.util.ReaderUtils;
import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

/**
 * The video has played to its end: it counts as paused, gives up audio focus and the screen may
 * turn off again; the controls show so that it can be played again.
 */
public class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final BlobVideoActivity activity;

    public CompletionListener(BlobVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        BlobVideoActivity.setPaused(activity, true);
        BlobVideoActivity.getAudioManager(activity).abandonAudioFocus(activity);
        ReaderUtils.setKeepScreenOn(activity, false);
        BlobVideoActivity.getMediaController(activity).show(0);
    }
}
