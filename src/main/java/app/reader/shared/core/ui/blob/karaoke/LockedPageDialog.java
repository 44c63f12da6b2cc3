package app.reader.shared.core.ui.blob.karaoke;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import uk.nimbl.educatorsolutions.R;

/**
 * Tells the reader that the karaoke has reached a locked page: from here they read it themselves,
 * without the audio.
 */
public class LockedPageDialog extends AppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.blob_locked_title)
                .setMessage(R.string.blob_locked_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
