package app.reader.shared.core.ui.blob;

import android.media.MediaPlayer;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

/**
 * Gives the video view the video's aspect ratio once the player knows its size.
 */
public class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final BlobVideoActivity activity;

    public VideoSizeListener(BlobVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        BlobVideoActivity.getVideoView(activity).setAspectRatio(width, height);
    }
}
