package app.reader.shared.core.ui.blob;

import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.MediaController;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

/**
 * The video's playback controls over the screen's content view. A shown controller takes the
 * back key; it closes the video screen rather than only hiding the controls.
 */
public class VideoMediaController extends MediaController {
    public final BlobVideoActivity activity;

    public VideoMediaController(Context context, BlobVideoActivity activity, ViewGroup anchor) {
        super(context);
        this.activity = activity;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                hide();
                activity.finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
