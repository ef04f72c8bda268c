/*
 * Finishes an FcmRegistrationJob run when a toggle reports its outcome, but only if the run is
 * still the current one.
 */
package app.aurora;

import android.app.job.JobParameters;

import com.welvabex.auroraalerts.FcmRegistrationJob;

public final class JobCallback implements ToggleListener {
    public final FcmRegistrationJob job;
    public final int jobId;
    public final JobParameters params;

    public JobCallback(FcmRegistrationJob job, int jobId, JobParameters params) {
        this.job = job;
        this.jobId = jobId;
        this.params = params;
    }

    @Override
    public final void onToggled(boolean success) {
        FcmRegistrationJob job = this.job;
        int current = job.jobCounter;
        // A run whose id no longer equals the job's counter is ignored. A failed outcome is passed
        // as true, which is the reschedule flag of jobFinished.
        if (this.jobId == current) {
            job.jobFinished(this.params, !success);
        }
    }
}
