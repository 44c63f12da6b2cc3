package app.publication.extract;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import uk.co.dalnotra.reader.ui.library.PublicationListActivity;

/**
 * Receives the download manager's completion broadcast while the library is shown and hands the
 * finished download to the library's {@link ExtractionFragment}.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    public final PublicationListActivity activity;

    public DownloadCompleteReceiver(PublicationListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        PublicationListActivity.getExtractionFragment(activity).startExtraction(downloadId);
    }
}
