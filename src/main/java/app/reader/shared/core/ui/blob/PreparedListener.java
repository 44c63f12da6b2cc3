package app.reader.shared.core.ui.blob;

import android.media.MediaPlayer;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

/**
 * The video is prepared: the controls are enabled and playback goes on from the saved position.
 */
public class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final BlobVideoActivity activity;

    public PreparedListener(BlobVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        BlobVideoActivity.setPrepared(activity, true);
        BlobVideoActivity.getMediaController(activity).setEnabled(true);
        BlobVideoActivity.seekToSavedPosition(activity);
    }
}
