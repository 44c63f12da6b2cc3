package app.reader.pages;

import uk.co.dalnotra.reader.ui.BearWebView;

/**
 * Runs once the pager has laid out its first pages: the page it opened at gets what a page
 * selected later gets, its title fade and the "became-visible" event.
 */
public class PagerReadyRunnable implements Runnable {
    public final PagesFragment fragment;

    public PagerReadyRunnable(PagesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        int position = fragment.pager.getCurrentItem();
        fragment.pagerAdapter.highlightPage(position);
        BearWebView webView = (BearWebView) fragment.pager.findViewWithTag(position);
        if (webView != null) {
            webView.sendEvent("became-visible");
        }
    }
}
