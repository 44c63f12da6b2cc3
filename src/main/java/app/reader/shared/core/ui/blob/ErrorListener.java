package app.reader.shared.core.ui.blob;

import android.media.MediaPlayer;
import android.widget.Toast;

import app.reader.util.ReaderUtils;
import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * The player failed: the user is told, and it no longer counts as prepared, so the controls and
 * the playback calls leave it alone until the screen builds a new one.
 */
public class ErrorListener implements MediaPlayer.OnErrorListener {
    public final BlobVideoActivity activity;

    public ErrorListener(BlobVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        BlobVideoActivity.setPrepared(activity, false);
        BlobVideoActivity.getMediaController(activity).setEnabled(false);
        ReaderUtils.setKeepScreenOn(activity, false);
        Toast.makeText(activity, R.string.blob_video_error, Toast.LENGTH_LONG).show();
        return true;
    }
}
