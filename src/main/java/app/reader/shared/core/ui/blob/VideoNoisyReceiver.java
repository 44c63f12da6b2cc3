package app.reader.shared.core.ui.blob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;

/**
 * Pauses the video when the audio output becomes noisy (headphones unplugged).
 */
public class VideoNoisyReceiver extends BroadcastReceiver {
    public final BlobVideoActivity activity;

    public VideoNoisyReceiver(BlobVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.pause();
    }
}
