/*
 * A dialog button listener that only dismisses the PageMarkDialog it was built with, so nothing is
 * written to the pagemark store.
 */
package app.reader.dialogs;

import android.content.DialogInterface;

/**
 * Closes a {@link PageMarkDialog} without storing a mark.
 */
public class CancelListener implements DialogInterface.OnClickListener {
    public final PageMarkDialog dialog;

    public CancelListener(PageMarkDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        dialog.dismiss();
    }
}
