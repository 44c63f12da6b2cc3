/*
 * Drives the karaoke activity for the sample "songs" module under Robolectric, with the shadow
 * media player standing for the audio and the main looper's fake clock standing for time. open
 * installs the module, fixes the clip length and prepare delay the shadow player reports, builds
 * the activity from the same extras a reader link uses, and idles once. Tests that need other
 * timings destroy the first activity and call open again. Assertions read the activity's and
 * karaoke fragment's package-visible fields directly, and tearDown stops the highlight timer and
 * clears loaded publications so nothing carries into the next test.
 */
package uk.co.dalnotra.reader.ui.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.View;

import app.content.ModuleStorage;
import app.content.Publication;
import app.content.SampleModules;
import app.publication.media.subtitle.SubtitleEvent;
import app.reader.shared.core.ui.blob.karaoke.KaraokePageView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import uk.nimbl.educatorsolutions.R;

@RunWith(RobolectricTestRunner.class)
public class BlobKaraokeActivityTest {
    /**
     * Kept so a test can pause, stop and destroy the activity before reopening it with other
     * timings.
     */
    ActivityController<BlobKaraokeActivity> controller;
    BlobKaraokeActivity activity;

    @Before
    public void setUp() throws Exception {
        // A 4 s clip that prepares at once, longer than the first page (0 to 2000 ms), so the
        // audio is still playing when it reaches the locked page.
        open(4000, 0);
    }

    /** Opens the sample's karaoke; the host's player prepares its audio in {@code prepareMs}. */
    void open(final int audioMs, final int prepareMs) throws Exception {
        SampleModules.install(RuntimeEnvironment.getApplication(), "songs");
        // Every data source gets the same info, so whatever audio the activity opens reports
        // audioMs as its length and finishes preparing prepareMs after prepare is called.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(audioMs, prepareMs);
            }
        });
        // As the reader's link to the target "song" starts it
        Intent intent = new Intent().putExtra("fs_publication_code", "songs")
                .putExtra("bear_target_id", "song");
        controller = Robolectric.buildActivity(BlobKaraokeActivity.class, intent).setup();
        activity = controller.get();
        // Runs the work posted during setup, such as an instant prepare, so the activity is ready
        // before the test starts.
        idle(0);
    }

    @After
    public void tearDown() {
        // Null only if open failed before the activity was assigned.
        if (activity != null) {
            // Stops the repeating highlight task so it does not keep posting to the looper after
            // the test has ended.
            activity.stopHighlightTimer();
        }
        Publication.clearAll();
    }

    /**
     * Advances the looper clock by ms and runs whatever falls due. The shadow player's position
     * moves with this clock, so idle(700) plays 700 ms.
     */
    void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    KaraokePageView pageView(int index) {
        // Relies on each page view carrying its page index as its view id.
        return (KaraokePageView)activity.pager.findViewById(index);
    }

    @Test
    public void buildsPagesFromTheSubtitles() {
        assertEquals(2, activity.pages.size());
        SubtitleEvent first = activity.pages.get(0);
        assertEquals("One, two, three\nfour, five!", first.text);
        assertEquals(0, first.startMs);
        assertEquals(2000, first.endMs);
        assertFalse(first.locked);
        // "start_read_it_yourself" begins a new, locked page
        SubtitleEvent second = activity.pages.get(1);
        assertEquals("Now you\nsing Back to the page", second.text);
        assertTrue(second.locked);
        assertEquals(1, activity.lockedPageIndex);
        // One indicator child per page.
        assertEquals(2, activity.pageIndicator.getChildCount());
        assertEquals("One, two, three\nfour, five!", pageView(0).getText().toString());
    }

    @Test
    public void aPageTakesTheEventsThatFitTheScreen() {
        List<SubtitleEvent> subs = new ArrayList<SubtitleEvent>();
        for (int i = 0; i < 80; i++) {
            SubtitleEvent event = new SubtitleEvent();
            event.startMs = i * 1000;
            event.endMs = event.startMs + 1000;
            event.text = "Line " + i + "\n";
            subs.add(event);
        }
        KaraokePageView page = new KaraokePageView(activity, "default");
        List<SubtitleEvent> rest = page.fillPage(subs);
        int used = 80 - rest.size();
        assertTrue(used > 1 && used < 80);
        assertSame(subs.get(used), rest.get(0));
        assertEquals(used * 1000, page.getPage().endMs);
        assertTrue(page.getPage().text.endsWith("Line " + (used - 1)));
    }

    @Test
    public void playsPausesAndRestarts() {
        click(R.id.blob_btn_playpause);
        assertTrue(activity.playing);
        assertTrue(activity.karaokeFragment.player.isPlaying());
        idle(700);
        click(R.id.blob_btn_playpause);
        assertFalse(activity.karaokeFragment.player.isPlaying());
        int pausedAt = activity.karaokeFragment.player.getCurrentPosition();
        assertTrue(pausedAt >= 700);
        // Play again on the same page: goes on from where it paused, with no seek
        click(R.id.blob_btn_playpause);
        assertTrue(activity.karaokeFragment.player.getCurrentPosition() >= pausedAt);
        assertEquals(0, activity.karaokeFragment.lastSeekPosition);
        // Restart: from the page's start (0 was the last seek, so 1)
        click(R.id.blob_btn_restart);
        assertTrue(activity.karaokeFragment.player.isPlaying());
        assertEquals(1, activity.karaokeFragment.lastSeekPosition);
        // After the restart seek, the position is back near the page start.
        assertTrue(activity.karaokeFragment.player.getCurrentPosition() < 100);
    }

    @Test
    public void playPressedBeforeTheAudioIsReadyStartsOnceItIs() throws Exception {
        // Rebuilt with a 300 ms prepare delay, so the press lands before the audio is ready and
        // has to be remembered until idle(300) completes the prepare.
        controller.pause().stop().destroy();
        open(4000, 300);
        click(R.id.blob_btn_playpause);
        assertFalse(activity.karaokeFragment.player.isPlaying());
        idle(300);
        assertTrue(activity.karaokeFragment.player.isPlaying());
    }

    @Test
    public void highlightFollowsThePlayerAndTurnsToTheLockedPage() {
        click(R.id.blob_btn_playpause);
        // At 600 ms the task is run by hand, so its check reflects exactly this clock time rather
        // than the timer's schedule.
        idle(600);
        activity.highlightTask.run();
        Spanned text = (Spanned)pageView(0).getText();
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        // A single background span covers the words sung so far, which is "One, two, " at 600 ms.
        assertEquals(1, spans.length);
        assertEquals("One, two, ", text.subSequence(0, text.getSpanEnd(spans[0])).toString());

        // At 2.1 s the audio is on the locked page: the pager follows, playback stops
        idle(1500);
        activity.highlightTask.run();
        idle(0);
        assertEquals(1, activity.pager.getCurrentItem());
        assertFalse(activity.playing);
        assertFalse(activity.karaokeFragment.player.isPlaying());
        // On the locked page, the play button is hidden and a dialog tagged "dialog" is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.blob_btn_playpause).getVisibility());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void audioEndingBeforeALockedPageTurnsToItWithTheDialog() throws Exception {
        controller.pause().stop().destroy();
        // The clip now ends at 2000 ms, exactly where the first page ends, so the turn has to come
        // from the audio's completion rather than from the highlight task.
        open(2000, 0);
        click(R.id.blob_btn_playpause);
        idle(2000);
        assertFalse(activity.playing);
        assertEquals(1, activity.pager.getCurrentItem());
        assertTrue(activity.pendingPageSync);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void unpluggedHeadphonesPause() {
        click(R.id.blob_btn_playpause);
        // The broadcast the system sends when audio is about to move to the speaker, for example
        // when headphones are pulled out.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertFalse(activity.playing);
        assertFalse(activity.karaokeFragment.player.isPlaying());
    }

    @Test
    public void missingSubtitlesOpenWithNoPagesAndTheControlsDoNotStart() throws Exception {
        controller.pause().stop().destroy();
        // With the subtitle file deleted before the rebuild, there are no pages and neither the
        // play button nor the restart button may start playback.
        assertTrue(new File(new ModuleStorage(activity, "songs").getDirectory(), "blobs/song/song.ass").delete());
        controller = Robolectric.buildActivity(BlobKaraokeActivity.class, activity.getIntent()).setup();
        activity = controller.get();
        assertEquals(0, activity.pages.size());
        click(R.id.blob_btn_playpause);
        click(R.id.blob_btn_restart);
        assertFalse(activity.playing);
    }

    @Test
    public void closeReturnsToThePage() {
        click(R.id.blob_btn_close);
        assertTrue(activity.isFinishing());
        // Closing returns RESULT_CANCELED, with no page link.
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void aLinkOnAPageShowsItsPageInTheReader() {
        // Moving to page 1 and idling lets the pager build that page's view before it is read.
        activity.pager.setCurrentItem(1);
        idle(0);
        Spanned text = (Spanned)pageView(1).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("Back to the page", text.subSequence(text.getSpanStart(links[0]),
                text.getSpanEnd(links[0])).toString());
        links[0].onClick(pageView(1));
        assertTrue(activity.isFinishing());
        // Following a link finishes with result code 5 and carries the linked page id back in the
        // extra "blob_page_link_id".
        assertEquals(5, shadowOf(activity).getResultCode());
        assertEquals("c1/s1/p2", shadowOf(activity).getResultIntent().getStringExtra("blob_page_link_id"));
    }
}
