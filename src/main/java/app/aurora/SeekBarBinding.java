/*
 * Copies a seek bar's progress into one slot of a shared int array, then runs onChange. fromUser
 * isn't checked, so progress set from code also triggers onChange; touch start and stop do
 * nothing.
 */
package app.aurora;

import android.widget.SeekBar;

import app.constraints.TaskRunnable;

public final class SeekBarBinding implements SeekBar.OnSeekBarChangeListener {
    public final int[] values;
    public final int index;
    public final TaskRunnable onChange;

    public SeekBarBinding(int[] values, int index, TaskRunnable onChange) {
        this.values = values;
        this.index = index;
        this.onChange = onChange;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        values[index] = progress;
        onChange.run();
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
