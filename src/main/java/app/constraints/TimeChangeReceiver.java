package app.constraints;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.aurora.ForecastViewModel;

/**
 * Dynamic receiver of TIME_SET / TIMEZONE_CHANGED. Kind 1 (the Enlil player, registered while it
 * listens): moves "now" to the new clock, re-evaluates the banner and redraws, so times and the
 * "now" marker follow the new clock or zone.
 */
public final class TimeChangeReceiver extends BroadcastReceiver {
    public final ForecastViewModel model;
    public final int kind;

    public TimeChangeReceiver(ForecastViewModel model, int kind) {
        this.model = model;
        this.kind = kind;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ForecastViewModel vm = this.model;
        if (vm.destroyed) {
            return;
        }
        vm.playerState.lastUpdate = System.currentTimeMillis();
        vm.reloadFrames();
        vm.scheduleRefresh();
    }
}
