/*
 * Pager adapter that builds one PageFrameLayout for each publication page, holding a web view, a
 * title fader and a holder for pagemark and note icons. instantiateItem loads the page URL and,
 * for a found page, attaches a PageJsBridge named "polar" and fills the frame through
 * bindPageFrame. bindPageFrame reads the shared pagemarks and notes maps, which callers fill by
 * page; bindVisiblePages re-runs it for the attached pages after those maps change. titleFaders
 * maps pager positions to title views so highlightPage can fade the current title. JsCallback
 * saves ratings and posts messages to the UI thread, and its other bridge callbacks do nothing.
 */
package uk.co.dalnotra.reader.ui.pager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.content.BaseActivity;
import app.content.PageInfo;
import bear.reader.shared.core.book.PageJsBridge;
import app.content.Publication;
import bear.reader.shared.core.js.JsTypes;
import bear.reader.shared.core.js.result.JsResult;
import app.storage.Note;
import app.storage.PagemarkRecord;
import app.storage.Pagemark;
import app.storage.SelfEvaluations;
import app.reader.dialogs.IconCache;
import bear.reader.shared.core.ui.pages.MessageRunnable;
import bear.reader.shared.core.ui.pages.NoteClickListener;
import bear.reader.shared.core.ui.pages.PagemarkClickListener;
import app.reader.pages.PagesFragment;
import app.reader.util.ReaderUtils;

import java.util.HashMap;
import java.util.List;

import uk.co.dalnotra.reader.ui.BearWebView;
import uk.nimbl.educatorsolutions.R;

public class PagesPagerAdapter extends PagerAdapter {
	public BaseActivity host;
    public Publication publication;
	public PagesFragment.PagesHost linkListener;
	/**
	 * Copied from the publication once in the constructor and used to choose which title, if any,
	 * the fader shows.
	 */
	public int titleMode;
	public IconCache iconCache;
	public ViewGroup.MarginLayoutParams iconLayoutParams;

	/**
	 * saveRating finds the chapter to store ratings under by this id.
	 */
	public String chapterId;

	public final PagemarksMap pagemarks = new PagemarksMap();
	public final NotesMap notes = new NotesMap();
    /**
     * Built on first use and then shared by every note icon across all pages.
     */
    public Drawable notesIcon;

    /**
     * Entries are added in instantiateItem and removed in destroyItem, so this holds only live
     * positions.
     */
    public SparseArray<View> titleFaders = new SparseArray<>();
    /**
     * The fader currently fading out, remembered so highlightPage can restore it.
     */
    public View fadingView = null;

    public PagesPagerAdapter(BaseActivity host, PagesFragment.PagesHost linkListener) {
		this.host = host;
		this.publication = host.getPublication();
        this.linkListener = linkListener;
        iconCache = new IconCache(this.host);

        Resources resources = this.host.getResources();
        final int iconDimen = resources.getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_size);
        final int margin = resources.getDimensionPixelSize(R.dimen.pager_note_or_pagemark_icon_margin);
        // A square icon with horizontal margins only; this one params object is shared by every
        // pagemark icon.
        iconLayoutParams = new ViewGroup.MarginLayoutParams(iconDimen, iconDimen);
        iconLayoutParams.setMargins(margin, 0, margin, 0);

        titleMode = publication.titleMode;
	}

	@Override
	public int getCount() {
		return publication.pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PageInfo.Page page = null;
		String url;

		try {
			// An unknown position leaves page null and loads an error page instead. A null page
			// gets no JavaScript bridge and no binding.
			page = publication.pageAt(position);
			url = page.getUrl();
		} catch (Publication.PageNotFoundException ex) {
			page = null;
			url = "error/error.html";
		}

        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        final PageFrameLayout frame = (PageFrameLayout) inflater.inflate(R.layout.pager_page, container, false);
        titleFaders.put(position, frame.getTitleFader());

        frame.setPage(page);

        final BearWebView webView = frame.getWebView();
        // A layout without a web view is added and returned without loading anything.
        if (webView == null) {
            container.addView(frame);
            return frame;
        }

		webView.setOnBearLinkFollowedListener(linkListener);
		
        // Tag the web view with its position in the pager
        webView.setTag(position);


		if(page != null) {
			JsCallback callback = new JsCallback(webView);
			webView.addJavascriptInterface(new PageJsBridge(callback,webView.getContext(),publication,page,null), "polar");
		}

		webView.loadUrl(host.getUrls().pageUrl(url));

        container.addView(frame);
		// Binding needs a non-null page because bindPageFrame reads its title and uses it as a map
		// key.
		if (page != null) {
            bindPageFrame(frame);
        }
		return frame;
	}

	public final void bindPageFrame(PageFrameLayout frame) {
        PageInfo.Page page = frame.getPage();
        TextView fader = frame.getTitleFader();
        if (fader != null) {
            // For example, mode 101 shows the page's own title and mode 100 shows the publication
            // title. Any other value leaves the fader text as inflated.
            switch (titleMode) {
                case 101:
                    String name = page.title;
                    fader.setText(name);
                    break;
                case 100:
                    name = publication.title;
                    fader.setText(name);
                    break;
            }
        }

        ViewGroup holder = frame.getPagemarksNotesHolder();
        if (holder == null) {
            return;
        }
        // Clearing first lets bindVisiblePages call this again without duplicating icons.
        holder.removeAllViews();
        if (pagemarks.containsKey(page)) {
            List<PagemarkRecord> pagemarksForPage = pagemarks.get(page);
            for (PagemarkRecord pm : pagemarksForPage) {
                ImageView iv = new ImageView(host);
                iv.setLayoutParams(iconLayoutParams);
                IconCache cache = this.iconCache;
                Pagemark type = pm.type;
                // Icons are cached per Pagemark type. For example, three pagemarks of one type
                // build the icon once and reuse it twice.
                if (!cache.icons.containsKey(type)) {
                    cache.icons.put(type, ReaderUtils.buildNoteIcon(cache.context, type.getIconRes(), R.drawable.pagemark_display_bg));
                }
                iv.setImageDrawable(cache.icons.get(type));
                iv.setOnClickListener(new PagemarkClickListener(this, pm));
                holder.addView(iv);
            }
        }
        if (notes.containsKey(page)) {
            List<Note> notesForPage = notes.get(page);
            for (Note note: notesForPage) {
                Context c = holder.getContext();
                ImageView iv = new ImageView(c);
                if (notesIcon == null) {
                    notesIcon = ReaderUtils.buildNoteIcon(c, R.drawable.maticon_edit_black_24dp, R.drawable.notes_display_bg);
                }
                iv.setImageDrawable(notesIcon);
                holder.addView(iv);
                iv.setOnClickListener(new NoteClickListener(this, note));
            }
        }
	}

    /**
     * Saves the rating given by the user for a page of the current book.
     * @param index The index of the page.
     * @param rating The rating for the page.
     */
	public final void saveRating(int index, int rating) {
        try {
            // If the chapter lookup throws PageNotFoundException, nothing is saved or reloaded and
            // the caller gets no error.
            SelfEvaluations.save(this.host, publication.findChapter(chapterId), index, rating, false);
            // Reloading puts the new rating into the publication's evaluation data.
            SelfEvaluations.reload(publication);
        } catch (Publication.PageNotFoundException e) {
        }
    }


    /**
     * Rebinds the titles and pagemark/note icons of the pages currently held by the pager.
     * @param pager The ViewPager whose visible pages should be rebound.
     */
    public void bindVisiblePages(ViewPager pager) {
        // Walks the pager's attached children rather than adapter positions, so only pages the
        // pager currently holds are rebound.
        for (int i = 0, N = pager.getChildCount(); i < N; i++) {
            View child = pager.getChildAt(i);
            if (child instanceof PageFrameLayout) {
                bindPageFrame((PageFrameLayout) child);
            }
        }
    }

    @Override
	public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        if (view instanceof PageFrameLayout) {
            PageFrameLayout frame = (PageFrameLayout) view;
            BearWebView webView = frame.getWebView();
            if (webView != null) {
                // Destroying the web view releases it once the page leaves the pager.
                webView.destroy();
            }
        }
        titleFaders.remove(position);
    }

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the frame itself as the item key, so identity comparison is
		// enough.
		return view == object;
	}

    /**
     * Child views are found by id on first access and cached. A missing child stays null, so the
     * lookup is repeated on each call.
     */
    public static class PageFrameLayout extends FrameLayout {

        public PageInfo.Page page;
        public BearWebView webView = null;
        public ViewGroup pagemarksNotesHolder = null;
        public TextView titleFader = null;

        /**
         * The AttributeSet constructor is the one used when the frame is inflated from the
         * pager_page layout.
         */
        public PageFrameLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PageInfo.Page getPage() {
            return page;
        }

        public ViewGroup getPagemarksNotesHolder() {
            if (pagemarksNotesHolder == null) {
                pagemarksNotesHolder = (ViewGroup) findViewById(R.id.pagemarks_notes_holder);
            }
            return pagemarksNotesHolder;
        }

        public TextView getTitleFader() {
            if (titleFader == null) {
                titleFader = (TextView) findViewById(R.id.page_title_fader);
            }
            return titleFader;
        }

        public BearWebView getWebView() {
            if (webView == null) {
                webView = (BearWebView) findViewById(R.id.page_web_view);
            }
            return webView;
        }

        public void setPage(PageInfo.Page page) {
            this.page = page;
        }
    }

    public class JsCallback implements PageJsBridge.Callback {
		public WebView webView;
		
		public JsCallback(WebView webView) {
			this.webView = webView;
		}

		@Override
		public void onLoad() {
		}
		
		@Override
		public void onProgress(int percent) {
		}
		
		@Override
		public void onName(String name) {
		}
		
		@Override
		public void onValue(String name, JsTypes.Value newValue) {
		}
		
		@Override
		public void onScore(String name, double newScore) {
		}
		
		@Override
		public void onFlag(String name, boolean newFlag) {
		}
		
		@Override
		public JsResult lookup(String name) {
            // Every name lookup returns the same result with "invalid" and 0.0.
            return new JsResult(null, "invalid", 0.0);
        }
		
		@Override
		public void onIndex(int newIndex) {
		}
		
		@Override
		public void onRange(int newIndex, int newCount) {
		}
		
		@Override
		public void onTag(String text) {
		}
		
		@Override
		public void onText(String text) {
		}
		
		@Override
		public String getText() {
			return null;
		}
		
		@Override
		public void onRating(int rating, int stars) {
            // Both bridge values are passed to saveRating in the order they arrive.
            saveRating(rating, stars);
		}
		
		@Override
		public PageJsBridge.State getState() {
			return null;
		}
		
		@Override
		public void onReset() {
		}
		
		@Override
		public void onClose() {
		}
		
		@Override
		public void onPause() {
		}
		
		@Override
		public void onMessage(final String text) {
            // Posted through the host's runOnUiThread so the message is handled on the UI thread
            // whichever thread the bridge calls from.
            linkListener.runOnUiThread(new MessageRunnable(this, text));
		}

        @Override
        public void onError(String message) {
        }

        @Override
        public void onWarn(String message) {
        }

        @Override
        public void onInfo(String message) {
        }

        @Override
        public void onDebug(String message) {
        }

        @Override
        public void onTrace(String message) {
        }

	}	

    /**
     * Keyed by page object, so bindPageFrame finds icons only for the same Page instances the
     * pager is given.
     */
    public class NotesMap extends HashMap<PageInfo.Page, List<Note>> {}

    public class PagemarksMap extends HashMap<PageInfo.Page, List<PagemarkRecord>> {}
	
	public void highlightPage(int position) {
		// Any fade still running is cancelled and its view made fully opaque before the new page's
		// title starts fading.
		final View oldFading = fadingView;
		if (oldFading != null) {
			oldFading.animate().cancel();
			fadingView.setAlpha(1f);
		}
		// For example, highlightPage(3) waits 500 ms, then fades position 3's title to invisible
		// over 300 ms. A position with no fader leaves fadingView null and nothing animates.
		fadingView = titleFaders.get(position);
		if (fadingView != null) {
			fadingView.animate().setStartDelay(500).setDuration(300).alpha(0f);
		}
	}
}
