/*
 * Shows a settings dialog with a slider for the grade offset. gradeOffset starts at the stored
 * value, and GradeOffsetListener reads it when OK is pressed.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import app.reader.util.ReaderUtils;

import uk.nimbl.educatorsolutions.R;

public class GradeOffsetDialogFragment extends DialogFragment {
    public int gradeOffset;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int numSteps = getResources().getInteger(R.integer.pager_grade_semi_range);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.app_settings_dialog, null);
        SeekBar gradeBar = dialogView.findViewById(R.id.grade_chooser_bar);
        // The bar runs from 0 to 2N so that negative offsets fit, and progress = offset + N; for
        // example, N = 3 and offset -1 give progress 2.
        gradeBar.setMax(numSteps * 2);
        // GradeSeekListener gets this fragment and N, the same shift used for the progress below.
        gradeBar.setOnSeekBarChangeListener(new GradeSeekListener(this, numSteps));

        Context context = getActivity();
        gradeOffset = ReaderUtils.getGradeOffset(context);
        gradeBar.setProgress(gradeOffset + numSteps);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.settings)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_ok, new GradeOffsetListener(this));

        return builder.create();
    }
}
