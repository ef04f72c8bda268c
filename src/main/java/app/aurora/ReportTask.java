/*
 * Stores one report, made of a start and end time, a final flag and a message, in the owner's
 * reportStore. When the report is final it then retries pending reports. Failures in either step
 * are swallowed.
 */
package app.aurora;

public final class ReportTask implements Runnable {
    public final ReportSubmitter owner;
    public final long startMillis;
    public final long endMillis;
    public final boolean isFinal;
    public final String message;

    public ReportTask(ReportSubmitter owner, long startMillis, long endMillis, boolean isFinal, String message) {
        this.owner = owner;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.isFinal = isFinal;
        this.message = message;
    }

    @Override
    public final void run() {
        long startMillis = this.startMillis;
        long endMillis = this.endMillis;
        boolean isFinal = this.isFinal;
        String message = this.message;

        ReportSubmitter owner = this.owner;
        try {
            owner.reportStore.save(startMillis, endMillis, isFinal, message);
            // Only a final report triggers a retry of pending reports. Non-final ones are just
            // saved.
            if (isFinal) {
                owner.retryPendingReports();
            }
        } catch (Exception ignored) {
        }
    }
}
