/*
 * Handles the reset dialog's delete-publications button by running a soft reset with false on the
 * fragment's activity and then opening login.
 */
package app.dialog;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import app.reader.util.ReaderUtils;

public class DeletePublicationsListener implements DialogInterface.OnClickListener {
    public final ResetDialogFragment fragment;

    public DeletePublicationsListener(ResetDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FragmentActivity activity = fragment.getActivity();
        // getActivity is null once the fragment is detached, and the click then does nothing.
        if (activity != null) {
            ReaderUtils.softReset(activity, false);
            ReaderUtils.openLogin(activity);
        }
    }
}
