/*
 * Shows the publication's pages in a ViewPager backed by PagesPagerAdapter, and keeps that
 * adapter's per-page pagemark and note maps filled from two loaders. The host activity receives
 * page-change callbacks when it implements PagesHost; otherwise a default host does. goToPage
 * moves the pager, or keeps the page in pendingPage until onCreateView has built the pager. Each
 * loader result rebuilds one map grouped by page, then rebinds the visible pages so their views
 * reflect it.
 */
package app.reader.pages;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.content.BaseActivity;
import app.content.PageInfo;
import app.content.Publication;
import app.storage.Note;
import app.storage.NoteColumn;
import app.storage.PagemarkColumn;
import app.storage.PagemarkRecord;
import app.reader.util.ReaderUtils;

import java.util.ArrayList;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.co.dalnotra.reader.ui.pager.PagesPagerAdapter;
import uk.nimbl.educatorsolutions.R;

/**
 * Fragment for the part of the reader that handles display of HTML pages.
 */
public class PagesFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    // Hosting activity should implement this interface to receive page callbacks.
    public interface PagesHost extends BearWebView.Host {
        public void onPagerPageChanged(PageInfo.Page page);
        public void showNote(Note note);
        public void runOnUiThread(Runnable runnable);
    }

    /**
     * Fallback host, used when the activity does not implement PagesHost and again after detach.
     */
    public static PagesHost DEFAULT_HOST = new DefaultPagesHost();
    public PagesHost callbacks;

    public ViewPager pager;

    public PagesPagerAdapter pagerAdapter;
    /**
     * Page requested before the pager existed. onCreateView applies it once the adapter is set.
     */
    public PageInfo.Page pendingPage;

    /** Inflates the page pager and starts the pagemark and note loaders. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.pager_pager_fragment, container, false);

        pager = (ViewPager)fragView.findViewById(R.id.pages_webview_pager);
        pager.setOnPageChangeListener(new PageChangeListener());
        // The adapter gets the callbacks chosen in onAttach, which the fragment lifecycle runs
        // before onCreateView.
        pagerAdapter = new PagesPagerAdapter((BaseActivity) getActivity(), callbacks);
        pager.setAdapter(pagerAdapter);
        // A page requested early is applied now, and its chapter becomes the adapter's current
        // chapter id.
        if(pendingPage != null) {
            goToPage(pendingPage);
            pagerAdapter.chapterId = pendingPage.chapter.id;
        }

        // Posted to the pager's message queue, so it runs on the UI thread after onCreateView has
        // returned.
        pager.post(new PagerReadyRunnable(this));

        // The two loaders use distinct ids. Their results arrive in onLoadFinished, which fills
        // the adapter maps.
        LoaderManager.getInstance(this).initLoader(LOADER_PAGEMARKS, null, this);
        LoaderManager.getInstance(this).initLoader(LOADER_NOTES, null, this);
        return fragView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Swaps back to the default host, so later callbacks no longer reach the detached
        // activity.
        callbacks = DEFAULT_HOST;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof PagesHost)
            callbacks = (PagesHost)context;
        else
            callbacks = DEFAULT_HOST;
    }

    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            try {
                // pageAt may throw PageNotFoundException, which is caught below, so an unknown
                // position sends no events. The host is told before the null check, so it can
                // receive a null page.
                PageInfo.Page page = publicationOf(PagesFragment.this).pageAt(position);
                callbacksOf(PagesFragment.this).onPagerPageChanged(page);
                if(page != null)
                    pagerAdapter.chapterId = page.chapter.id;
                // Web views are found by a tag equal to their position. If no view carries that
                // tag, the visibility event is skipped.
                BearWebView newWebView = (BearWebView)pagerOf(PagesFragment.this).findViewWithTag(position);
                if(newWebView != null)
                    newWebView.sendEvent("became-visible");
            } catch (Publication.PageNotFoundException e) {
            }
        }

        /** When the pager goes idle, refresh the current page; otherwise reset the fading view. */
        @Override
        public void onPageScrollStateChanged(int state) {
            // When the pager goes idle, the current item is highlighted. Any other state cancels
            // the running fade, restores full opacity and clears the reference, so a scroll that
            // starts mid-fade does not leave the view partly transparent.
            if(state == ViewPager.SCROLL_STATE_IDLE)
                pagerAdapter.highlightPage(pagerOf(PagesFragment.this).getCurrentItem());
            else {
                PagesPagerAdapter adapter = pagerAdapter;
                View fadingView = adapter.fadingView;
                if(fadingView != null) {
                    fadingView.animate().cancel();
                    adapter.fadingView.setAlpha(1.0F);
                }
                adapter.fadingView = null;
            }
        }
    }

    public void goToPage(PageInfo.Page page) {
        Publication pub = getPublication();
        // Example: a page the publication lacks gives a negative index and the call does nothing.
        // A page at index 5 moves the pager to item 5, or waits in pendingPage if the pager is not
        // built yet.
        int position = pub.indexOf(page);
        if(position >= 0) {
            if(pager != null) {
                pager.setCurrentItem(position);
            } else {
                pendingPage = page;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch(id) {
            case LOADER_PAGEMARKS:
            {
                Publication pub = getPublication();
                return ReaderUtils.queryPagemarks(
                        String.format("%s = ?", PagemarkColumn.PUBLICATION_CODE.columnName),
                        new String[]{ pub.code });
            }
            case LOADER_NOTES:
            {
                Publication pub = getPublication();
                // IS NOT NULL skips rows without note text. The clause is appended after WHERE to
                // the notes select query, and the single ? binds the publication code.
                String selection = String.format("%s = ? AND %s IS NOT NULL",
                        NoteColumn.PUBLICATION_CODE.columnName, NoteColumn.NOTE.columnName);
                String[] selectionArgs = new String[]{ pub.code };
                String sql = selection != null
                        ? ReaderUtils.getNotesSelectQuery() + " WHERE " + selection
                        : ReaderUtils.getNotesSelectQuery();
                return ReaderUtils.notesStore().query(sql, selectionArgs);
            }
        }

        // Ids other than the two loaders get no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch(loader.getId()) {
            case LOADER_PAGEMARKS:
            {
                Publication pub = getPublication();
                // Each result rebuilds its map from scratch: clear, rewind, then group by page.
                // Example: rows for pages A, A and B give A mapped to two records and B to one.
                // Rows that readPagemark returns null for are skipped.
                pagerAdapter.pagemarks.clear();
                cursor.moveToPosition(-1);
                while(cursor.moveToNext()) {
                    PagemarkRecord pagemark = ReaderUtils.readPagemark(pub, cursor);
                    if(pagemark != null) {
                        if(!pagerAdapter.pagemarks.containsKey(pagemark.page))
                            pagerAdapter.pagemarks.put(pagemark.page, new ArrayList<>());
                        pagerAdapter.pagemarks.get(pagemark.page).add(pagemark);
                    }
                }
                break;
            }
            case LOADER_NOTES:
            {
                pagerAdapter.notes.clear();
                cursor.moveToPosition(-1);
                while(cursor.moveToNext()) {
                    // Notes are read against the adapter's publication, while pagemarks above use
                    // the activity's publication.
                    Note note = ReaderUtils.readNote(pagerAdapter.publication, cursor);
                    if(note != null) {
                        if(!pagerAdapter.notes.containsKey(note.page))
                            pagerAdapter.notes.put(note.page, new ArrayList<>());
                        pagerAdapter.notes.get(note.page).add(note);
                    }
                }
                break;
            }
        }

        // Runs after either loader finishes, so the pages on screen pick up whichever map just
        // changed.
        pagerAdapter.bindVisiblePages(pager);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    /**
     * Loader ids, used both to start the loaders and to pick the branch in the callbacks.
     */
    private static final int LOADER_PAGEMARKS = 0;
    private static final int LOADER_NOTES = 1;

    public static ViewPager pagerOf(PagesFragment fragment) {
        return fragment.pager;
    }

    public static PagesHost callbacksOf(PagesFragment fragment) {
        return fragment.callbacks;
    }

    public static Publication publicationOf(PagesFragment fragment) {
        return fragment.getPublication();
    }

    /**
     * Resolved from the host activity on each call rather than cached.
     */
    public final Publication getPublication() {
        return Publication.from(getActivity());
    }
}
