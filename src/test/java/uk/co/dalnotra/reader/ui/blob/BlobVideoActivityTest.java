/*
 * Drives the video activity for the sample "films" module, with the shadow media player reporting
 * a 5 s clip that prepares at once. setUp builds the activity from a reader link's extras. It then
 * calls surfaceCreated on each callback registered on the video view's fake surface holder, as the
 * host would once the surface exists, and idles so the prepare completes. Tests read prepared,
 * paused and mediaPlayer directly, and tearDown clears loaded publications.
 */
package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;

import app.content.Publication;
import app.content.SampleModules;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import uk.nimbl.educatorsolutions.R;

@RunWith(RobolectricTestRunner.class)
public class BlobVideoActivityTest {
    ActivityController<BlobVideoActivity> controller;
    BlobVideoActivity activity;

    @Before
    public void setUp() throws Exception {
        SampleModules.install(RuntimeEnvironment.getApplication(), "films");
        // The host's player: the sample's clip lasts 5 s
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        // As the reader's link to the target "clip" starts it
        Intent intent = new Intent().putExtra("fs_publication_code", "films")
                .putExtra("bear_target_id", "clip");
        controller = Robolectric.buildActivity(BlobVideoActivity.class, intent).setup();
        activity = controller.get();
        // The host creates the video's surface
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView)shadowOf(activity.videoView))
                .getFakeSurfaceHolder();
        // Every registered callback is told, so any listener added by the activity or the view
        // sees the surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idle(0);
    }

    @After
    public void tearDown() {
        Publication.clearAll();
    }

    void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void preparesPlaysPausesAndSeeksBackAfterAPause() {
        assertTrue(activity.prepared);
        // Playback starts on its own once prepared, with no play press.
        assertTrue(activity.isPlaying());
        idle(1500);
        activity.pause();
        assertFalse(activity.isPlaying());
        int position = activity.getCurrentPosition();
        assertTrue(position >= 1500);

        // Away and back: the player is released and built again at the same place, still paused
        MediaPlayer first = activity.mediaPlayer;
        // This lifecycle run is the path of leaving the screen and coming back. The test expects a
        // new player, prepared but not playing, at the saved position, so a clip the user paused
        // stays paused on return.
        controller.pause().stop().restart().resume();
        idle(0);
        assertNotSame(first, activity.mediaPlayer);
        assertTrue(activity.prepared);
        assertFalse(activity.isPlaying());
        assertEquals(position, activity.getCurrentPosition());
    }

    @Test
    public void closeReturnsToThePage() {
        activity.findViewById(R.id.blob_btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpluggedHeadphonesAndAudioFocusPause() {
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertFalse(activity.isPlaying());
        // The noisy broadcast both stops the player and sets the paused flag.
        assertTrue(activity.paused);

        // A short focus loss pauses; regaining focus plays on
        activity.start();
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(activity.isPlaying());
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(activity.isPlaying());
    }
}
