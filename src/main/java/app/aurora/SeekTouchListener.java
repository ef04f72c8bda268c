/*
 * Makes a SettingsFragment2 seek bar inert while its product is locked. The locked state is
 * checked once on ACTION_DOWN and kept in armed, with the down coordinates, for the rest of the
 * gesture. While armed, every event is consumed, and release ends the gesture.
 */
package app.aurora;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

public final class SeekTouchListener implements View.OnTouchListener {
    public boolean armed;
    public float downX;
    public float downY;
    public final SettingsFragment2 host;
    public final SeekBar seekBar;

    public SeekTouchListener(SettingsFragment2 host, SeekBar seekBar) {
        this.host = host;
        this.seekBar = seekBar;
    }


    // Swallows touches on a locked bar; a tap or a sideways drag shows the purchase prompt
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        if (action == 0) {
            // 0 is ACTION_DOWN. The bar is armed only when the product for this bar is not
            // unlocked.
            this.armed = !AuroraWidgetHelper.isProductUnlocked(this.host.requireContext(), SettingsFragment2.packageForBar(this.host, this.seekBar));
            this.downX = motionEvent.getX();
            this.downY = motionEvent.getY();
        }
        // When unlocked, returning false lets the SeekBar handle the touch normally.
        if (!this.armed) {
            return false;
        }
        if (action == 1) {
            float deltaX = Math.abs(motionEvent.getX() - this.downX);
            float deltaY = Math.abs(motionEvent.getY() - this.downY);
            int slop = ViewConfiguration.get(this.host.requireContext()).getScaledTouchSlop();
            // A release with vertical movement within touch slop, or mostly horizontal movement,
            // shows the prompt. A mostly vertical drag, such as a scroll, does not.
            if (deltaY <= (float)slop || deltaX >= deltaY) {
                this.host.showPurchaseToast();
            }
        }
        // 1 is ACTION_UP and 3 is ACTION_CANCEL. Both end the gesture.
        if (action == 1 || action == 3) {
            this.armed = false;
        }
        return true;
    }
}
