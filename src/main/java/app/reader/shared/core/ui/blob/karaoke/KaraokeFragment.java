package app.reader.shared.core.ui.blob.karaoke;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.reader.shared.core.ui.blob.BaseReaderActivity;

import java.io.IOException;

/**
 * The headless, retained fragment that plays the karaoke audio (the "audioPath" argument, a path
 * from the module's root) with a {@link MediaPlayer}, so that playback survives the activity's
 * recreation. It tells its activity, a {@link Listener}, when playback completes or stops.
 */
public class KaraokeFragment extends Fragment implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /** The activity that shows the karaoke. */
    public interface Listener {
        void onPlaybackCompleted();
        void onPlaybackStopped();
    }

    public MediaPlayer player;
    /** The player is prepared and takes seeks and starts. */
    public boolean playerReady = false;
    /** The player's position is valid: it is prepared and no seek is under way. */
    public boolean playerActive = false;
    /** Playback is wanted; a player that is not ready yet starts once prepared. */
    public boolean playRequested = false;
    /** Start playing as soon as the player is prepared, when playback was requested before. */
    public boolean autoStart = false;
    /** The position to seek to once the player is ready, and where a pause left it. */
    public int storedPosition = 0;
    public int lastSeekPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnSeekCompleteListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try (AssetFileDescriptor audio = ((BaseReaderActivity)getActivity()).getContentReader()
                    .openFileDescriptor(getArguments().getString("audioPath"))) {
            player.setDataSource(audio.getFileDescriptor(), audio.getStartOffset(),
                    audio.getLength());
            player.prepareAsync();
        } catch (IOException e) {
            // Without its audio the player never gets ready and the controls do nothing
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        playerReady = false;
        playerActive = false;
        player.release();
    }

    /** Starts (or resumes) playback if it is requested and the player is ready. */
    public void resume() {
        if (playerReady && playRequested) {
            player.start();
        }
    }

    public void pause() {
        playRequested = false;
        if (playerReady && player.isPlaying()) {
            player.pause();
            storedPosition = player.getCurrentPosition();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        playerReady = true;
        playerActive = false;
        player.seekTo(storedPosition);
        if (autoStart && playRequested) {
            player.start();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        playerActive = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playRequested = false;
        ((Listener)getActivity()).onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playerReady = false;
        playerActive = false;
        playRequested = false;
        ((Listener)getActivity()).onPlaybackStopped();
        return true;
    }
}
