package app.reader.shared.core.ui.blob;

import android.media.MediaPlayer;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

/**
 * The seek to the saved position of a video that was not paused has finished: playback starts.
 */
public class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    public final BlobVideoActivity activity;

    public SeekCompleteListener(BlobVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        mp.setOnSeekCompleteListener(null);
        activity.start();
    }
}
