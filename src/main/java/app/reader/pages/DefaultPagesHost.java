package app.reader.pages;

import app.content.PageInfo;
import app.storage.Note;

/**
 * The host of a pages fragment that has no reader to report to (before it is attached, after it
 * is detached): page events go nowhere, and posted work runs at once.
 */
public class DefaultPagesHost implements PagesFragment.PagesHost {
    @Override
    public void onPagerPageChanged(PageInfo.Page page) {
    }

    @Override
    public void showNote(Note note) {
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        runnable.run();
    }

    @Override
    public void openBearLink(String bearId) {
    }

    @Override
    public void closeActivity() {
    }

    @Override
    public void hideSidebar() {
    }

    @Override
    public void showSidebar() {
    }
}
