package app.dispatch;

import app.aurora.ForecastViewModel;

/**
 * Kind 4 (ForecastViewModel.layoutTask, posted while the Enlil player listens): moves the player's
 * "now" forward once a minute, so the "now" marker and the "forecast ends before now" status follow
 * the clock; removed when listening stops.
 */
public final class TaskRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public TaskRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ForecastViewModel vm = (ForecastViewModel) this.target;
        if (vm.destroyed || !vm.playerState.listening) {
            return;
        }
        vm.playerState.lastUpdate = System.currentTimeMillis();
        vm.scheduleRefresh();
        vm.handler.postDelayed(this, 60000L);
    }
}
