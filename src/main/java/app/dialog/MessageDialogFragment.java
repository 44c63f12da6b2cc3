/*
 * Shows a one-button message dialog. The Activity and Fragment overloads resolve a FragmentManager
 * and pass it to the third overload, which packs title and message into the arguments that
 * onCreateDialog reads back.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import uk.nimbl.educatorsolutions.R;

public class MessageDialogFragment extends DialogFragment {
    public static void showMessage(FragmentActivity activity, String title, String message) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        showMessage(fragmentManager, title, message);
    }

    public static void showMessage(Fragment fragment, String title, String message) {
        // Uses the manager the fragment belongs to, so the dialog is added beside that fragment,
        // not as its child.
        FragmentManager fragmentManager = fragment.getFragmentManager();
        showMessage(fragmentManager, title, message);
    }

    public static void showMessage(FragmentManager fragmentManager, String title, String message) {
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);

        messageDialogFragment.setArguments(bundle);
        try {
            // show throws IllegalStateException when the manager has already saved its state, such
            // as after onSaveInstanceState. The message is then dropped silently instead of
            // crashing the app.
            messageDialogFragment.show(fragmentManager, "messagedialog");
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();
        // OK has a null listener and only dismisses the dialog.
        return builder
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
    }

}
