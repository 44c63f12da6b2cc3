/*
 * Plays one video file from the blob content through a MediaPlayer drawn onto a surface view, with
 * a MediaController that calls back into this activity to play, pause, seek and read positions.
 * Playback is gated by three flags (prepared, displaySet, resumed), and seekToSavedPosition is
 * called at points where one of them may become true, acting only once all three hold. The player
 * is built in onCreate, released in onStop and rebuilt in onRestart, while savedPosition and
 * paused carry the playback state across that cycle and into the saved instance state. Audio focus
 * is requested on start and abandoned on pause, and focus changes pause, duck or resume the
 * player.
 */
package uk.co.dalnotra.reader.ui.blob;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.Toast;

import app.reader.shared.core.ui.blob.BaseReaderActivity;
import app.reader.shared.core.ui.blob.CompletionListener;
import app.reader.shared.core.ui.blob.ErrorListener;
import app.reader.shared.core.ui.blob.PreparedListener;
import app.reader.shared.core.ui.blob.SeekCompleteListener;
import app.reader.shared.core.ui.blob.VideoMediaController;
import app.reader.shared.core.ui.blob.VideoNoisyReceiver;
import app.reader.shared.core.ui.blob.VideoSizeListener;
import app.reader.shared.core.ui.blob.VideoTouchListener;
import app.reader.util.ReaderUtils;

import java.io.IOException;

import uk.co.dalnotra.reader.ui.AspectRatioSurfaceView;
import uk.nimbl.educatorsolutions.R;

/**
 * Blob video activity
 */
public class BlobVideoActivity extends BaseReaderActivity implements
        MediaController.MediaPlayerControl, AudioManager.OnAudioFocusChangeListener {
    public MediaPlayer mediaPlayer;
    public MediaController mediaController;
    public BroadcastReceiver noisyReceiver;
    public AudioManager audioManager;
    public AspectRatioSurfaceView videoView;
    /**
     * True after a pause through pause(), false after a successful start; seekToSavedPosition uses
     * it to pick a plain seek or a seek with a completion listener.
     */
    public boolean paused = false;
    /**
     * Playback position in milliseconds, taken from the player in onPause and restored by
     * seekToSavedPosition.
     */
    public int savedPosition = 0;
    public boolean prepared = false;
    public boolean displaySet = false;
    public boolean surfaceAvailable = false;
    public boolean resumed = false;
    /**
     * Set only on a transient focus loss and consumed by the next focus gain; pause() clears it so
     * a focus gain cannot restart a video the user paused.
     */
    public boolean resumeOnFocusGain = false;

    /**
     * Static get and set helpers expose the public state to objects that hold this activity; each
     * setter returns the value it stored.
     */
    public static MediaPlayer setMediaPlayer(BlobVideoActivity activity, MediaPlayer mediaPlayer) {
        activity.mediaPlayer = mediaPlayer;
        return mediaPlayer;
    }

    public static MediaController getMediaController(BlobVideoActivity activity) {
        return activity.mediaController;
    }

    public static boolean setSurfaceAvailable(BlobVideoActivity activity, boolean surfaceAvailable) {
        activity.surfaceAvailable = surfaceAvailable;
        return surfaceAvailable;
    }

    public static AudioManager getAudioManager(BlobVideoActivity activity) {
        return activity.audioManager;
    }

    public static boolean setPrepared(BlobVideoActivity activity, boolean prepared) {
        activity.prepared = prepared;
        return prepared;
    }

    public static boolean isPrepared(BlobVideoActivity activity) {
        return activity.prepared;
    }

    public static boolean setPaused(BlobVideoActivity activity, boolean paused) {
        activity.paused = paused;
        return paused;
    }

    public static void seekToSavedPosition(BlobVideoActivity activity) {
        activity.seekToSavedPosition();
    }

    public static boolean setDisplaySet(BlobVideoActivity activity, boolean displaySet) {
        activity.displaySet = displaySet;
        return displaySet;
    }

    public static void releasePlayer(BlobVideoActivity activity) {
        activity.releasePlayer();
    }

    public static MediaPlayer getMediaPlayer(BlobVideoActivity activity) {
        return activity.mediaPlayer;
    }

    public static AspectRatioSurfaceView getVideoView(BlobVideoActivity activity) {
        return activity.videoView;
    }

    @Override
    public boolean isBlobActivity() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load saved state
        if (savedInstanceState != null) {
            // A missing key reads as false, so a state saved without it restores as playing.
            paused = savedInstanceState.getBoolean("is_paused");
            savedPosition = savedInstanceState.getInt("saved_position",
                    savedPosition);
        }

        // Find the root view used to position the controls
        ViewGroup anchorView = (ViewGroup)getWindow().getDecorView()
                .findViewById(android.R.id.content);

        // Create/prepare the media player
        preparePlayer();

        // Find the video view
        videoView = (AspectRatioSurfaceView)this.findViewById(R.id.blob_video_media);

        // Set up the media controller
        mediaController = new VideoMediaController(this, this, anchorView);
        // The controller starts disabled, and releasePlayer disables it again whenever the player
        // is dropped.
        mediaController.setEnabled(false);
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(anchorView);

        // Show the media controls when clicking on the video view
        videoView.setOnTouchListener(new VideoTouchListener(this));

        // Set up the playback surface
        try {
            // The callback tracks the surface's life so the player gets a display whenever one
            // exists.
            videoView.getHolder().addCallback(new SurfaceCallback());
        } catch (NullPointerException e) {
            // No surface holder is available
        }

        // Set up for detecting device disconnections during playback
        noisyReceiver = new VideoNoisyReceiver(this);

        // Prepare the audio focus receiver for when audio is likely to come
        // from elsewhere
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Seek to the saved position once the display is set, the activity is
     * resumed and the media is prepared
     */
    public final void seekToSavedPosition() {
        // All three flags must hold; for example after onRestart, preparePlayer clears prepared,
        // so the call from onResume does nothing and the seek waits for a later call once
        // preparation has finished.
        if (displaySet && resumed && prepared) {
            // When paused the seek only shows the frame at savedPosition; otherwise the
            // seek-complete listener is attached before seeking so it is in place when the seek
            // finishes.
            if (paused) {
                mediaPlayer.seekTo(savedPosition);
            } else {
                // Listen for the seek completing
                mediaPlayer.setOnSeekCompleteListener(
                        new SeekCompleteListener(this));
                mediaPlayer.seekTo(savedPosition);
            }
        }
    }

    /**
     * Destroy and free the media player so that no resources are being held
     * when not in use.
     */
    public final void releasePlayer() {
        // Clearing the flags before release makes getDuration return 0 and seekTo, start and pause
        // do nothing until a new player is prepared.
        mediaController.setEnabled(false);
        prepared = false;
        displaySet = false;
        mediaPlayer.reset();
        mediaPlayer.release();
        // With the field null, getCurrentPosition and isPlaying return 0 and false.
        mediaPlayer = null;
    }

    /**
     * Prepare and initialize a media player for use
     */
    public final void preparePlayer() {
        // Create the media player
        mediaPlayer = new MediaPlayer();
        // Stays false until preparation completes after prepareAsync.
        prepared = false;

        // Set the required display surface if possible
        if (surfaceAvailable) {
            // A surface that outlived the previous player (for example across onStop and
            // onRestart) is attached at once instead of waiting for surfaceCreated.
            mediaPlayer.setDisplay(videoView.getHolder());
            displaySet = true;
        } else {
            displaySet = false;
        }

        // Set listeners
        mediaPlayer.setOnPreparedListener(new PreparedListener(this));
        mediaPlayer.setOnErrorListener(new ErrorListener(this));
        mediaPlayer.setOnVideoSizeChangedListener(new VideoSizeListener(this));

        // Extract the media data
        try (AssetFileDescriptor assetFd = getContentReader().openFileDescriptor(
                    blob.getPath(blob.video.file))) {
            // The offset and length limit playback to the region the descriptor covers, which may
            // sit inside a larger file.
            mediaPlayer.setDataSource(assetFd.getFileDescriptor(),
                    assetFd.getStartOffset(), assetFd.getLength());
        } catch (IOException e) {
            // Without a data source preparation never starts, so prepared stays false and the
            // playback controls do nothing; the user is told.
            Toast.makeText(this, R.string.blob_video_error, Toast.LENGTH_LONG).show();
            // Returning here also skips prepareAsync and the completion listener.
            return;
        }

        // Start prepping for playback
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnCompletionListener(new CompletionListener(this));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_paused", paused);
        outState.putInt("saved_position", savedPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // The position is captured only from a prepared player; otherwise savedPosition keeps its
        // earlier value.
        if (prepared) {
            audioManager.abandonAudioFocus(this);
            mediaPlayer.pause();
            ReaderUtils.setKeepScreenOn(this, false);
            savedPosition = mediaPlayer.getCurrentPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // Resuming is one of the three gating conditions, so the saved position is tried here.
        seekToSavedPosition();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register the device noisy receiver
        this.registerReceiver(noisyReceiver, new IntentFilter(
                AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onStop released the player, so a new one is built here; the first player comes from
        // onCreate instead.
        preparePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Balances the registration made in onStart.
        this.unregisterReceiver(noisyReceiver);
        // Releasing on every stop frees the decoder while hidden, at the cost of re-preparing on
        // restart.
        this.releasePlayer();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Null-checked because the controller may still ask for the position after releasePlayer.
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        // Cleared even when not prepared so a pending transient-loss resume is cancelled by any
        // pause.
        resumeOnFocusGain = false;
        if (prepared) {
            audioManager.abandonAudioFocus(this);
            mediaPlayer.pause();
            ReaderUtils.setKeepScreenOn(this, false);
            paused = true;
        }
    }

    @Override
    public void seekTo(int pos) {
        if (prepared) {
            mediaPlayer.seekTo(pos);
        }
    }

    @Override
    public void start() {
        // Before preparation start does nothing, and the paused flag keeps its value.
        if (prepared) {
            // Request audio focus immediately
            int focusChange = audioManager.requestAudioFocus(this,
                    AudioManager.USE_DEFAULT_STREAM_TYPE,
                    AudioManager.AUDIOFOCUS_GAIN);
            switch (focusChange) {
                // Without focus nothing starts and paused is left unchanged.
                case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                    // Can't get audio focus
                    return;
                case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                    // Audio focus granted
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    mediaPlayer.start();
                    ReaderUtils.setKeepScreenOn(this, true);
                    paused = false;
                    break;
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume playback
                mediaPlayer.setVolume(1.0f, 1.0f);
                // Only a transient loss sets this flag, so a gain after a permanent loss or a user
                // pause does not restart playback.
                if (resumeOnFocusGain) {
                    resumeOnFocusGain = false;
                    mediaPlayer.start();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop playback
                mediaPlayer.pause();
                resumeOnFocusGain = true;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing at
                // an attenuated level
                mediaPlayer.setVolume(0.2f, 0.2f);
                break;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Attach the display to the media player
            if (mediaPlayer != null) {
                // The display is attached only when a player exists; otherwise surfaceAvailable
                // lets preparePlayer attach it later.
                mediaPlayer.setDisplay(holder);
                displaySet = true;
            }
            surfaceAvailable = true;
            // A new surface may be the last missing condition, so the saved position is tried
            // here.
            seekToSavedPosition();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Detach the display from the media player
            if (mediaPlayer != null) {
                // Pausing is needed only on a prepared player, since an unprepared one is not
                // playing.
                if (prepared) {
                    audioManager.abandonAudioFocus(BlobVideoActivity.this);
                    mediaPlayer.pause();
                    ReaderUtils.setKeepScreenOn(
                            BlobVideoActivity.this, false);
                }
                // Detaching the display keeps the player from drawing to a destroyed surface, and
                // displaySet gates the next seek until a new surface arrives.
                mediaPlayer.setDisplay(null);
                displaySet = false;
            }
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
        }
    }
}
