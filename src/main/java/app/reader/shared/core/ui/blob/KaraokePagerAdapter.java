/*
 * Builds each pager page on demand from the shared page list: instantiateItem creates and styles a
 * view for a position, adds it to the container and returns that same view as the page key, so
 * destroyItem removes it and isViewFromObject matches by identity.
 */
package app.reader.shared.core.ui.blob;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import app.content.PageInfo;
import app.publication.media.subtitle.SubtitleEvent;
import app.reader.shared.core.ui.blob.karaoke.KaraokePageView;

import java.util.List;

/**
 * The karaoke pages: one {@link KaraokePageView} per page, whose view id is its page index so
 * that the activity finds the page to highlight.
 */
public class KaraokePagerAdapter extends PagerAdapter {
    public final List<SubtitleEvent> pages;
    public final PageInfo.BearTarget blob;
    public final Context context;

    public KaraokePagerAdapter(List<SubtitleEvent> pages, PageInfo.BearTarget blob, Context context) {
        this.pages = pages;
        this.blob = blob;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The list is held, not copied, so a change to it needs notifyDataSetChanged before the
        // pager sees it.
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        KaraokePageView pageView = new KaraokePageView(context, blob.karaoke.style);
        // The blob is set before the page because setPage reads it to resolve the page's image
        // path.
        pageView.setBlob(blob);
        pageView.setPage(pages.get(position));
        pageView.setId(position);
        container.addView(pageView);
        return pageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
