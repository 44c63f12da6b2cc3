package app.publication.extract;

import app.dialog.MessageDialogFragment;

/**
 * Runs on the main thread to show the error that ended a publication's download or extraction,
 * naming the publication.
 */
public class ExtractionResultRunnable implements Runnable {
    public final ExtractionFragment fragment;
    public final String errorMessage;
    public final String filename;
    public final String errorTitle;

    public ExtractionResultRunnable(ExtractionFragment fragment, String errorMessage, String filename, int partNumber, String errorTitle) {
        this.fragment = fragment;
        this.errorMessage = errorMessage;
        this.filename = filename;
        this.errorTitle = errorTitle;
    }

    @Override
    public void run() {
        MessageDialogFragment.showMessage(fragment, errorTitle, filename + ": " + errorMessage);
    }
}
