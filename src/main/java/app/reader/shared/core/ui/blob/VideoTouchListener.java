/*
 * Only a finger-down counts, so one tap toggles the controls once rather than on every move or
 * lift, and touches before the player is prepared change nothing.
 */
package app.reader.shared.core.ui.blob;

import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

/**
 * A touch on the video shows the playback controls, or hides them when they show.
 */
public class VideoTouchListener implements View.OnTouchListener {
    public final BlobVideoActivity activity;

    public VideoTouchListener(BlobVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && BlobVideoActivity.isPrepared(activity)) {
            MediaController controller = BlobVideoActivity.getMediaController(activity);
            if (controller.isShowing()) {
                controller.hide();
            } else {
                controller.show();
            }
        }
        // Every touch is consumed, ignored ones too, so this view keeps getting the rest of each
        // gesture.
        return true;
    }
}
