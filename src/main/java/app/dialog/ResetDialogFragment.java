/*
 * Asks before a reset and offers three choices: delete publications, keep publications, or cancel.
 * The first two hand off to DeletePublicationsListener and KeepPublicationsListener, which differ
 * only in the flag they pass to softReset.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import uk.nimbl.educatorsolutions.R;

public class ResetDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Cancel has no listener and only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_reset)
                .setMessage(R.string.confirm_reset_message_tracked_recording_enabled)
                .setPositiveButton(R.string.confirm_reset_delete_publications_button, new DeletePublicationsListener(this))
                .setNeutralButton(R.string.confirm_reset_keep_publications_button, new KeepPublicationsListener(this))
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }
}
