package app.work;


import app.aurora.AlertTask;
import app.aurora.EntitlementReader;
import app.aurora.ForecastViewModel;
import app.aurora.TagLogger;
import app.aurora.TimedFlag;

/**
 * Background step of ForecastViewModel.reloadFrames (kind 1): reads the Pro entitlement and the
 * banner cohort off the main thread and posts them to the model as AlertTask kind 1, tagged with
 * the reload sequence so a newer reload supersedes it (the same steps as DispatchRunnable kind 2). The
 * entitlement's timestamp (time left on a subscription) schedules the next check.
 */
public final class ReloadTask implements Runnable {
    public final int sequence;
    public final int kind;
    public final ForecastViewModel model;

    public ReloadTask(int sequence, int kind, ForecastViewModel model) {
        this.sequence = sequence;
        this.kind = kind;
        this.model = model;
    }

    @Override
    public final void run() {
        ForecastViewModel vm = this.model;
        TimedFlag entitlement = new EntitlementReader(vm.appContext, 0).getEntitlement();
        TagLogger cohort = vm.createBanner(entitlement.enabled);
        vm.handler.post(new AlertTask(vm, entitlement, sequence, cohort, kind));
    }
}
