package app.aurora;

/**
 * Waiter of one Enlil series load (ForecastViewModel.setListening): RequestManager hands it the loaded
 * series, or the earlier one when the fetch failed (failed = true), or null when there is none. Only the
 * latest load of a live, listening model is applied; the player then selects the frame nearest now.
 */
public final class RequestProcessor {
    public final ForecastViewModel model;
    public final int requestId;

    public RequestProcessor(ForecastViewModel model, int requestId) {
        this.model = model;
        this.requestId = requestId;
    }

    public final void deliver(SampledSeries series, boolean failed) {
        ForecastViewModel vm = this.model;
        if (vm.destroyed || requestId != vm.requestId || !vm.playerState.listening) {
            return;
        }
        vm.pendingLoad = null;
        ForecastState state = vm.playerState;
        state.loading = false;
        if (series != null && !series.points.isEmpty()) {
            state.series = series;
            vm.selectFrame(series.indexAt(System.currentTimeMillis()), false);
        } else {
            // Nothing to show: neither this fetch nor an earlier one gave frames.
            state.failed = true;
        }
        vm.scheduleRefresh();
    }
}
