/*
 * Steps of BackgroundLoader's outlook fetch, picked by mode. Mode 0 finishes the loader with null,
 * and mode 1 queues mode 2 through pendingTasks.runTracked. Mode 2 downloads the 27-day outlook
 * text through mirrors, finds the date range for the current time in the default time zone, and
 * posts it back through the loader's handler inside a TaskRunnable.
 */
package app.aurora;

import app.constraints.TaskRunnable;
import app.dispatch.HttpClient;

import java.util.TimeZone;

public final class OutlookFetchRunnable implements Runnable {
    public final int mode;
    public final BackgroundLoader owner;

    public OutlookFetchRunnable(BackgroundLoader backgroundLoader, int i) {
        this.mode = i;
        this.owner = backgroundLoader;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.owner.finish(null);
                return;
            case 1: {
                BackgroundLoader backgroundLoader = this.owner;
                backgroundLoader.getClass();
                backgroundLoader.pendingTasks.runTracked(new OutlookFetchRunnable(backgroundLoader, 2));
                return;
            }
            default: {
                BackgroundLoader backgroundLoader = this.owner;
                backgroundLoader.getClass();
                DateRange dateRange = null;
                // Any download or parse failure leaves dateRange null, and that null is still
                // posted, so the loader always receives an answer.
                try {
                    HttpClient client = new HttpClient(24);
                    dateRange = DateRange.findRange((String) AppUtils.fetchFromMirrors("https://services.swpc.noaa.gov/text/27-day-outlook.txt", client), System.currentTimeMillis(), TimeZone.getDefault());
                } catch (Exception e) {
                }
                backgroundLoader.handler.post(new TaskRunnable(26, backgroundLoader, dateRange));
                return;
            }
        }
    }
}
