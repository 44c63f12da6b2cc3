/*
 * A broadcast receiver for the noisy-audio event. When the karaoke screen is playing, it pauses
 * playback and sets the play icon on the play/pause button so the button matches the new state.
 */
package app.reader.shared.core.ui.blob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;

import uk.co.dalnotra.reader.ui.blob.BlobKaraokeActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * Pauses the karaoke audio when the audio output becomes noisy (headphones unplugged).
 */
public class BecomingNoisyReceiver extends BroadcastReceiver {
    public final BlobKaraokeActivity activity;

    public BecomingNoisyReceiver(BlobKaraokeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // If playback is already paused, nothing changes, and the icon stays as it is.
        if (activity.playing) {
            ((ImageView)activity.findViewById(R.id.blob_btn_playpause))
                    .setImageResource(R.drawable.icon_play);
            BlobKaraokeActivity.pausePlayback(activity);
        }
    }
}
