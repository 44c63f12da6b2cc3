package app.reader.shared.core.ui.blob;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import app.reader.shared.core.ui.blob.karaoke.LockedPageDialog;
import uk.co.dalnotra.reader.ui.blob.BlobKaraokeActivity;
import uk.nimbl.educatorsolutions.R;

/**
 * Follows the karaoke pager: updates the page indicator, shows the playback controls only before
 * the first locked page, stops the audio with the locked-page dialog when playback reaches that
 * page, and tells the activity when the last page shows.
 */
public class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    public final BlobKaraokeActivity activity;

    public PageChangeListener(BlobKaraokeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.updatePageIndicator(position);
        int lockedPage = BlobKaraokeActivity.getLockedPageIndex(activity);
        boolean locked = lockedPage != -1 && position >= lockedPage;
        ImageView playPauseView = (ImageView)activity.findViewById(R.id.blob_btn_playpause);
        playPauseView.setVisibility(locked ? View.GONE : View.VISIBLE);
        activity.findViewById(R.id.blob_btn_restart).setVisibility(locked ? View.GONE : View.VISIBLE);
        if (locked && activity.playing) {
            playPauseView.setImageResource(R.drawable.icon_play);
            BlobKaraokeActivity.pausePlayback(activity);
            new LockedPageDialog().show(activity.getSupportFragmentManager(), "dialog");
        }
        if (position == BlobKaraokeActivity.getPages(activity).size() - 1) {
            activity.onLastPage();
        }
    }
}
