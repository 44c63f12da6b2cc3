package uk.co.dalnotra.reader.ui.blob;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import app.publication.media.subtitle.SubtitleEvent;
import app.reader.shared.core.ui.blob.BaseReaderActivity;
import app.reader.shared.core.ui.blob.BecomingNoisyReceiver;
import app.reader.shared.core.ui.blob.HighlightRunnable;
import app.reader.shared.core.ui.blob.KaraokePagerAdapter;
import app.reader.shared.core.ui.blob.PageChangeListener;
import app.reader.shared.core.ui.blob.karaoke.KaraokeFragment;
import app.reader.shared.core.ui.blob.karaoke.KaraokePageView;
import app.reader.shared.core.ui.blob.karaoke.LockedPageDialog;
import app.reader.util.ReaderUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import uk.nimbl.educatorsolutions.R;

/**
 * Karaoke activity for content in Blob format
 */
public class BlobKaraokeActivity extends BaseReaderActivity implements
        KaraokeFragment.Listener {
    public KaraokeFragment karaokeFragment;
    public ViewPager pager;
    public KaraokePagerAdapter adapter;
    public List<SubtitleEvent> pages;
    public BroadcastReceiver noisyReceiver;
    /**
     * Whether audio should be playing; saved across recreation and restored in onCreate.
     */
    public boolean playing = false;
    /**
     * Set when playback completes, so the next start seeks to the current page even if the page
     * has not changed.
     */
    public boolean pendingPageSync = false;
    /**
     * Page shown when playback was last paused. -1 matches no page, so the next start always
     * seeks.
     */
    public int pausedPageIndex = -1;
    /**
     * Index of the first locked page, or -1 when no page is locked.
     */
    public int lockedPageIndex = -1;
    public Timer highlightTimer = null;
    public final Handler handler = new Handler();
    public final Runnable highlightTask = new HighlightRunnable(this);

    @Override
    public boolean isBlobActivity() {
        return true;
    }

    @Override
    public int getPositionColorResource() {
        return R.color.karaoke_position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pages = new ArrayList<SubtitleEvent>();

        // Add/retrieve the headless audio fragment
        FragmentManager manager = getSupportFragmentManager();
        Fragment existingFragment = manager.findFragmentByTag("karaokeFragment");
        // A fragment found under this tag survives recreation and is reused, so the audio is not
        // reopened and autoStart is only set on a newly created fragment.
        if (existingFragment instanceof KaraokeFragment) {
            karaokeFragment = (KaraokeFragment)existingFragment;
        } else {
            // Get the path to the required audio file
            String audioPath = blob.getPath(blob.karaoke.audio);

            // Create the fragment
            karaokeFragment = new KaraokeFragment();
            Bundle arguments = new Bundle();
            arguments.putString("audioPath", audioPath);
            karaokeFragment.setArguments(arguments);
            karaokeFragment.autoStart = true;
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(karaokeFragment, "karaokeFragment");
            transaction.commit();
        }

        // Retrieve the karaoke control state
        if (savedInstanceState != null) {
            playing = savedInstanceState.getBoolean("isPlayingKaraoke", playing);
            pausedPageIndex = savedInstanceState.getInt("pausedPageIndex", pausedPageIndex);
        }

        // Prevent the screen from turning off while playing
        ReaderUtils.setKeepScreenOn(this, playing);

        // Set up the playback control buttons
        ImageView playPauseButton = (ImageView)findViewById(R.id.blob_btn_playpause);
        playPauseButton.setOnClickListener(this);
        findViewById(R.id.blob_btn_restart).setOnClickListener(this);
        findViewById(R.id.blob_btn_close).setOnClickListener(this);
        if (playing) {
            playPauseButton.setImageResource(R.drawable.icon_pause);
        }

        // Fetch pages
        pager = (ViewPager)findViewById(R.id.blob_karaoke_pager);
        // The pager must be found first because loadPages attaches the adapter to it.
        loadPages();

        // Find the first locked page
        for (int i = 0; i < pages.size(); ++i) {
            // Stops at the first locked page; lockedPageIndex stays -1 when none is locked.
            if (pages.get(i).locked) {
                lockedPageIndex = i;
                break;
            }
        }

        // Set up listeners for changing pages and losing audio
        noisyReceiver = new BecomingNoisyReceiver(this);
        PageChangeListener pageChangeListener = new PageChangeListener(this);
        pager.setOnPageChangeListener(pageChangeListener);

        // Ensure the scroll indicator appears
        setupPageIndicator(pages.size());

        // Show the playback controls unless the first page is locked
        View playPauseView = findViewById(R.id.blob_btn_playpause);
        View restartView = findViewById(R.id.blob_btn_restart);
        int firstLockedPage = lockedPageIndex;
        int visibility;
        // Only true when page 0 is locked, since -1 is excluded. The controls are then hidden from
        // the start.
        if (firstLockedPage != -1 && firstLockedPage <= 0) {
            visibility = View.GONE;
        } else {
            visibility = View.VISIBLE;
        }
        playPauseView.setVisibility(visibility);
        restartView.setVisibility(visibility);
        // With a single page no page change will ever fire, so the last-page handling runs here.
        // With no pages, size - 1 is -1 and this is skipped.
        if (pages.size() - 1 == 0) {
            onLastPage();
        }
        updatePageIndicator(0);

    }

    /**
     * Load all the subtitle pages for the karaoke fragment
     */
    public void loadPages() {
        // Read the required subtitle data
        List<SubtitleEvent> subs = null;
        try {
            InputStream blobSubsStream = getContentReader().openStream(
                    blob.getPath(blob.karaoke.subtitles));
            try {
                subs = ReaderUtils.parseSubtitles(blobSubsStream);
            } finally {
                blobSubsStream.close();
            }
        } catch (Exception e) {
            // The subtitle data could not be read: the screen opens with no pages
            subs = new ArrayList<SubtitleEvent>();
        }

        // Create the required pages
        pages = new ArrayList<SubtitleEvent>();
        // Each pass fills one page and keeps the subtitles that did not fit, until none remain.
        while (!subs.isEmpty()) {
            // Fill a page with subtitle text
            int previousCount = subs.size();
            KaraokePageView pageView = new KaraokePageView(this,
                    blob.karaoke.style);
            pageView.setBlob(blob);
            subs = pageView.fillPage(subs);
            // Each page is kept as one SubtitleEvent. Its startMs and endMs are later used for
            // seeking and for finding the page that holds the audio position.
            pages.add(pageView.getPage());

            // Break if we've filled no pages
            if (subs.size() == previousCount) {
                // Ends the loop when fillPage consumed nothing, which would otherwise repeat
                // forever. The page from this pass has already been added.
                break;
            }
        }

        // Create the required adapter
        adapter = new KaraokePagerAdapter(pages, blob, this);
        pager.setAdapter(adapter);
    }

    /**
     * Start the metronome (which sets the highlighting from the audio)
     */
    public final void startHighlightTimer() {
        // Cancels any running timer first, so only one ever ticks.
        stopHighlightTimer();
        highlightTimer = new Timer();
        if (highlightTimer != null) {
            // First tick after 50 ms, then every 50 ms, about 20 updates per second.
            highlightTimer.schedule(new HighlightTask(), 50, 50);
        }
        ReaderUtils.setKeepScreenOn(this, true);
    }

    /**
     * Stop the highlighting metronome
     */
    public final void stopHighlightTimer() {
        if (highlightTimer != null) {
            highlightTimer.cancel();
            highlightTimer = null;
        }
        ReaderUtils.setKeepScreenOn(this, false);
    }

    /**
     * Start or resume the audio playback
     */
    public final void startPlayback() {
        if (!playing) {
            int currentPage = pager.getCurrentItem();
            // A seek is needed only when the page changed since pausing or a sync is pending.
            // Otherwise playback resumes where it stopped.
            if (pausedPageIndex != currentPage || pendingPageSync) {
                if (pendingPageSync) {
                    pendingPageSync = false;
                }
                // Seek the audio to the start of the current page
                SubtitleEvent pageEvent = pages.get(currentPage);
                int seekPosition = (int)pageEvent.startMs;
                // Keeps each seek position different from the previous one. A page starting at
                // 5000 ms right after a seek to 5000 seeks to 4999, and a repeat of 0 becomes 1.
                if (seekPosition == karaokeFragment.lastSeekPosition) {
                    // Make the position differ from the last seek
                    if (seekPosition == 0) {
                        seekPosition = 1;
                    } else {
                        seekPosition--;
                    }
                }
                karaokeFragment.lastSeekPosition = seekPosition;
                // Kept for when the player is not ready yet to take the seek.
                karaokeFragment.storedPosition = seekPosition;
                if (karaokeFragment.playerReady) {
                    // While playerActive is false, setPageAndHighlight leaves the highlighting
                    // alone.
                    karaokeFragment.playerActive = false;
                    karaokeFragment.player.seekTo(seekPosition);
                }
            }
            karaokeFragment.playRequested = true;
            karaokeFragment.resume();
        }
        // Set even when already playing, in which case only the highlight timer is restarted.
        playing = true;
        startHighlightTimer();
    }

    /**
     * Pause the audio playback
     */
    public final void pausePlayback() {
        karaokeFragment.pause();
        playing = false;
        // Remembered so that a later start on the same page resumes without seeking.
        pausedPageIndex = pager.getCurrentItem();
        stopHighlightTimer();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isPlayingKaraoke", playing);
        outState.putInt("pausedPageIndex", pausedPageIndex);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (playing) {
            // The timer stops in every case and onResume restarts it while playing is true. Across
            // a configuration change the audio is not paused, so playing stays true.
            stopHighlightTimer();
            // Pause the audio playback unless the configuration is changing
            if (!isChangingConfigurations()) {
                ImageView playPauseButton = (ImageView)findViewById(R.id.blob_btn_playpause);
                playPauseButton.setImageResource(R.drawable.icon_play);
                pausePlayback();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (playing) {
            startHighlightTimer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.registerReceiver(noisyReceiver, new IntentFilter(
                AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        this.unregisterReceiver(noisyReceiver);
    }

    @Override
    public void onClick(View v) {
        // Playback buttons only act on pages before the first locked page. On the locked page and
        // after, and for any other view, the click goes to the superclass.
        if (lockedPageIndex == -1 || pager.getCurrentItem() < lockedPageIndex) {
            int viewId = v.getId();
            if (viewId == R.id.blob_btn_playpause) {
                // Control audio playback
                try {
                    if (!playing) {
                        // Resume audio playback; the icon changes once it has started
                        startPlayback();
                        ((ImageView)v).setImageResource(R.drawable.icon_pause);
                    } else {
                        // Pause audio playback
                        pausePlayback();
                        ((ImageView)v).setImageResource(R.drawable.icon_play);
                    }
                } catch (Exception e) {
                    // A start or pause that fails leaves the icon as it is
                }
                return;
            } else if (viewId == R.id.blob_btn_restart) {
                // Ensure the audio is paused/stopped
                if (playing) {
                    pausePlayback();
                }
                // Force a full audio sync on the current page
                pausedPageIndex = -1;
                // -1 matches no page, so this always seeks to the start of the current page.
                // Pausing first leaves playing false, so the seek branch runs.
                try {
                    startPlayback();
                    ImageView playPauseButton = (ImageView)findViewById(R.id.blob_btn_playpause);
                    playPauseButton.setImageResource(R.drawable.icon_pause);
                } catch (Exception e) {
                    // As for play, a start that fails (no pages) leaves the icon as it is
                }
                return;
            }
        }
        super.onClick(v);
    }

    /**
     * Playback will end automatically when the karaoke fragment indicates it
     * has completed
     */
    @Override
    public void onPlaybackCompleted() {
        playing = false;

        // Ask for a full audio sync on the next playback
        pendingPageSync = true;

        // Update the UI.
        ImageView playPauseButton = (ImageView)findViewById(R.id.blob_btn_playpause);
        playPauseButton.setImageResource(R.drawable.icon_play);

        // Move on if the next page is locked
        int nextPage = pager.getCurrentItem() + 1;
        // The pager only advances by itself when the next page is locked; otherwise it stays on
        // the finished page.
        if (nextPage < pages.size() && pages.get(nextPage).locked) {
            // Advance to the locked page
            pager.setCurrentItem(pager.getCurrentItem() + 1);

            // Stop the highlighting timer
            highlightTimer.cancel();
            highlightTimer = null;

            // Show the locked page dialog
            new LockedPageDialog().show(getSupportFragmentManager(), "dialog");
        }

        // Allow the screen to lock again
        ReaderUtils.setKeepScreenOn(this, false);
    }

    /**
     * Called when the karaoke fragment stops the playback
     */
    @Override
    public void onPlaybackStopped() {
        playing = false;
        ImageView playPauseButton = (ImageView)findViewById(R.id.blob_btn_playpause);
        playPauseButton.setImageResource(R.drawable.icon_play);
        pausedPageIndex = pager.getCurrentItem();
        stopHighlightTimer();
        ReaderUtils.setKeepScreenOn(this, false);
    }

    /**
     * Update the karaoke highlighting to match the audio position, moving to
     * the page that contains it
     */
    public static void setPageAndHighlight(BlobKaraokeActivity activityHost) {
        // Highlighting follows the audio only while the player is active and actually playing;
        // otherwise the tick does nothing.
        if (activityHost.karaokeFragment.playerActive &&
                activityHost.karaokeFragment.player.isPlaying()) {
            // Get the current media playback position
            int playPosition;
            if (activityHost.karaokeFragment.playerActive) {
                playPosition = activityHost.karaokeFragment.player.getCurrentPosition();
            } else {
                playPosition = activityHost.karaokeFragment.storedPosition;
            }

            // Find the correct page for the highlighting
            int currentPage = activityHost.pager.getCurrentItem();
            // Finds the first page whose range [startMs, endMs) holds the position. A position
            // outside every page leaves the pager where it is.
            for (int page = 0; page < activityHost.pages.size(); ++page) {
                SubtitleEvent currentSub = activityHost.pages.get(page);
                if (playPosition >= currentSub.startMs &&
                        playPosition < currentSub.endMs) {
                    // This is the relevant page; change to it (if
                    // necessary) and stop looking
                    if (page != currentPage) {
                        activityHost.pager.setCurrentItem(page);
                        currentPage = page;
                    }
                    break;
                }
            }

            // Set the highlighting in the page view
            KaraokePageView pageView = (KaraokePageView)activityHost.pager
                    .findViewById(currentPage);
            // The page view is looked up with its page index as view id. It may not exist yet, in
            // which case the tick is skipped.
            if (pageView != null) {
                pageView.setMediaPosition(playPosition, true);
            }
        }
    }

    public static int getLockedPageIndex(BlobKaraokeActivity activity) {
        return activity.lockedPageIndex;
    }

    public static List getPages(BlobKaraokeActivity activity) {
        return activity.pages;
    }

    public static void pausePlayback(BlobKaraokeActivity activity) {
        activity.pausePlayback();
    }

    /**
     * Timer task to update the karaoke highlighting to match the audio
     * position.
     */
    class HighlightTask extends TimerTask {
        @Override
        public void run() {
            // The timer runs on its own thread. Posting to the handler, created with the activity,
            // runs the highlight update on the main thread.
            handler.post(highlightTask);
        }
    }
}
