package app.fenmezo.form;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * The OK button of a form's error dialog: the form has failed, so its activity closes.
 */
public class DialogOkListener implements DialogInterface.OnClickListener {
	public final DialogFragment fragment;

	public DialogOkListener(final DialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Activity activity = this.fragment.getActivity();
		if (activity != null) {
			activity.finish();
		}
	}
}
