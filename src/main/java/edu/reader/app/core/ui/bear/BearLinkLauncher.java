package edu.reader.app.core.ui.bear;

import android.content.Intent;

import app.content.PageInfo;
import uk.co.dalnotra.reader.ui.blob.BlobKaraokeActivity;
import uk.co.dalnotra.reader.ui.blob.BlobVideoActivity;
import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

/**
 * Opens the blob screen of a link target (karaoke or video) for the reader's publication; it
 * returns to the reader with request code 1.
 */
public class BearLinkLauncher {

    public static void launch(ReaderActivity activity, PageInfo.BearTarget target) {
        Intent intent = new Intent(activity, target.karaoke != null ? BlobKaraokeActivity.class : BlobVideoActivity.class);
        intent.putExtra("fs_publication_code", activity.getPublication().code);
        intent.putExtra("bear_target_id", target.id);
        activity.startActivityForResult(intent, 1);
    }
}
