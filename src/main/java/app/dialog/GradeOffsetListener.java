/*
 * On OK, saves the dialog's chosen grade offset to the "reader" preferences when it differs from
 * the stored one and marks extraction dirty in that case. It then tells a ReaderActivity host.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.publication.ExtractionFlags;
import app.reader.util.ReaderUtils;

import uk.co.dalnotra.reader.ui.reader.ReaderActivity;

import uk.nimbl.educatorsolutions.R;

public class GradeOffsetListener implements DialogInterface.OnClickListener {
    public final GradeOffsetDialogFragment fragment;

    public GradeOffsetListener(GradeOffsetDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Context ctx = fragment.getActivity();
        int offset = fragment.gradeOffset;
        int numSteps = ctx.getResources().getInteger(R.integer.pager_grade_semi_range);
        // A value outside -N..N is replaced by the font scale offset; for example, with N = 3 an
        // offset of 5 is replaced.
        if (offset < -numSteps || offset > numSteps) {
            offset = ReaderUtils.getFontScaleOffset(ctx);
        }
        boolean wasDirty = false;

        SharedPreferences prefs = ctx.getSharedPreferences("reader", Context.MODE_PRIVATE);
        int previousGradeOffset = ReaderUtils.readGradeOffset(prefs, ctx);

        // Writing only on change leaves the preference and ExtractionFlags.dirty untouched when OK
        // is pressed with the same value.
        if (previousGradeOffset != offset) {
            prefs.edit().putInt("grade-offset", offset).apply();
            wasDirty = true;
        }
        if (wasDirty) {
            ExtractionFlags.dirty = true;
        }
        // onGradeOffsetChosen runs on every OK, whether or not the value changed.
        if (ctx instanceof ReaderActivity) {
            ((ReaderActivity) ctx).onGradeOffsetChosen();
        }
    }
}
