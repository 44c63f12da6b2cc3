package app.publication.extract;

import android.os.AsyncTask;

import app.reader.util.PublicationFetchTask;
import app.reader.util.PublicationInfo;
import app.reader.util.PublicationSyncTask;
import app.reader.util.ReaderUtils;
import app.storage.ModuleRepository;

import java.io.IOException;

import uk.co.dalnotra.reader.core.BearApplication;

/**
 * Reads one publication's state from the server again and writes it on the publication's row,
 * which {@link ReaderUtils#refreshPublication} has marked with the refresh status 9. Without an
 * answer the row is left for the next list refresh.
 */
public class PublicationRefreshTask extends AsyncTask<Void, Void, Boolean> {

    public final String code;
    /** The row stood at status 3 or 5 before the refresh. */
    public final boolean isStub;
    public final PublicationSyncTask.Listener listener;

    public PublicationRefreshTask(String code, boolean isStub, PublicationSyncTask.Listener listener) {
        this.code = code;
        this.isStub = isStub;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        BearApplication app = BearApplication.instance;
        PublicationInfo info = null;
        try {
            for (PublicationInfo candidate : PublicationFetchTask.fetch(ReaderUtils.getAuthToken(app), false)) {
                if (code.equals(candidate.code)) {
                    info = candidate;
                }
            }
        } catch (IOException e) {
            return false;
        }
        ModuleRepository.Publication row = ModuleRepository.find(code);
        if (row == null) {
            return false;
        }
        if (info != null && info.active && info.entitled && !info.revoked) {
            row.setStatus(10);
            row.setLockedMessage(null);
            row.setAvailableVersion(info.version);
        } else if (info != null && info.active && info.locked) {
            row.setStatus(18);
            row.setLockedMessage(info.lockedMessage);
        } else if (!isStub && row.downloadState == 0) {
            // Neither offered nor on the device: nothing is left to show.
            ModuleRepository.delete(code);
            return true;
        } else {
            row.setStatus(17);
            row.setLockedMessage(null);
            row.setAvailableVersion(0);
        }
        row.save();
        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onSyncFinished(success);
        }
    }
}
