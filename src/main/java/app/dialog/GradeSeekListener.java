package app.dialog;

import android.widget.SeekBar;

/**
 * Keeps the text-grade dialog's offset in step with its bar: progress p is offset p - numSteps.
 */
public class GradeSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final GradeOffsetDialogFragment fragment;
    public final int numSteps;

    public GradeSeekListener(GradeOffsetDialogFragment fragment, int numSteps) {
        this.fragment = fragment;
        this.numSteps = numSteps;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        fragment.gradeOffset = progress - numSteps;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
