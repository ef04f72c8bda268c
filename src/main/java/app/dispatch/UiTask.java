package app.dispatch;

import app.aurora.ChartControlsView;

/**
 * UI step posted to a view. Kind 7 (ChartStateObserver, after the Enlil player's time changed):
 * puts the "now" tooltip of the player's slider over its position again, once the label container
 * has been laid out.
 */
public final class UiTask implements Runnable {
    public final Object target;
    public final int kind;

    public UiTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ((ChartControlsView) this.target).updateLabelPosition();
    }
}
