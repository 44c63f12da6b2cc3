/*
 * Builds a confirm dialog whose content comes only from the arguments Bundle. Subclasses supply
 * the action through onConfirm. Callers fill Builder.args and call show, which attaches those
 * arguments and displays the fragment. The optional keys are "title", "message" or "message-str",
 * "icon" and "action", and absent ones fall back to defaults.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import uk.nimbl.educatorsolutions.R;

public abstract class BaseConfirmDialogFragment extends DialogFragment {

    public abstract void onConfirm(Activity activity);

    /**
     * Returns the nested Bundle stored under "extra", or null when none was put. getArguments must
     * already be set, as Builder.show does.
     */
    public Bundle getExtras() {
        return getArguments().getBundle("extra");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.containsKey("title")) {
            builder.setTitle(args.getInt("title"));
        }
        if (args.containsKey("message")) {
            // A string resource id under "message" wins over a literal under "message-str"; with
            // neither key, the dialog has no message.
            builder.setMessage(args.getInt("message"));
        } else if (args.containsKey("message-str")) {
            builder.setMessage(args.getString("message-str"));
        }
        if (args.containsKey("icon")) {
            builder.setIcon(args.getInt("icon"));
        } else {
            // The fallback is consulted only when no "icon" id is given; the base version returns
            // null, so no icon shows unless a subclass overrides it.
            Drawable icon = getFallbackIcon();
            if (icon != null) {
                builder.setIcon(icon);
            }
        }
        int actionRes;
        if (args.containsKey("action")) {
            actionRes = args.getInt("action");
        } else {
            actionRes = R.string.dialog_ok;
        }
        builder.setPositiveButton(actionRes, new ConfirmClickListener(this));

        // With a null listener, Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.dialog_cancel, null);
        return builder.create();
    }

    public Drawable getFallbackIcon() {
        return null;
    }

    public static class Builder {
        public Bundle args = new Bundle();
        public BaseConfirmDialogFragment fragment;

        public Builder(BaseConfirmDialogFragment fragment) {
            this.fragment = fragment;
        }

        public void show(FragmentActivity activity) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            fragment.setArguments(args);
            fragment.show(fragmentManager, "confirmdialog");
        }
    }

    public static Builder builderFor(BaseConfirmDialogFragment fragment) {
        return new Builder(fragment);
    }
}
