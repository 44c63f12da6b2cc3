/*
 * Holds a page script's message and its callback so that the dialog can be posted and run later.
 * When it runs, it finds the reader activity from the callback's web view context and shows the
 * text there.
 */
package bear.reader.shared.core.ui.pages;

import app.dialog.MessageDialogFragment;
import uk.co.dalnotra.reader.ui.pager.PagesPagerAdapter;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
 * Shows a page script's message in a dialog, on the UI thread.
 */
public class MessageRunnable implements Runnable {
    public final PagesPagerAdapter.JsCallback callback;
    public final String text;

    public MessageRunnable(PagesPagerAdapter.JsCallback callback, String text) {
        this.callback = callback;
        this.text = text;
    }

    @Override
    public void run() {
        MessageDialogFragment.showMessage(ReaderActivity.findReaderActivity(callback.webView.getContext()), null, text);
    }
}
