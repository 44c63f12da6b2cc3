package app.dialog;

import android.content.DialogInterface;

/**
 * The OK button of a {@link BaseConfirmDialogFragment}: hands the fragment's activity to
 * onConfirm, which carries out the confirmed action.
 */
public class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final BaseConfirmDialogFragment fragment;

    public ConfirmClickListener(BaseConfirmDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.onConfirm(fragment.getActivity());
    }
}
