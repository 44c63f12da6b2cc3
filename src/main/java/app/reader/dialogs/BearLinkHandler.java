package app.reader.dialogs;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
 * Keeps the reader to one blob screen at a time: set when a link opens one, cleared when it
 * returns.
 */
public class BearLinkHandler {
    public final ReaderActivity activity;
    public boolean launcherOpen;

    public BearLinkHandler(ReaderActivity activity) {
        this.activity = activity;
    }
}
