/*
 * Runs a string fetch on a background thread and delivers the outcome on the UI thread.
 * doInBackground wraps the arguments in a NetworkRequest2 and runs it through
 * HttpClient.runWithContext with this task's CancellableRequest. The request may fill body and
 * kind as a side effect. onPostExecute first hands body and kind to the submitter of the pending
 * CoordinateTask when that update is still current. It then reports the result string with taskId
 * to the FailureListener. Cancellation clears the listener and the pending data so neither is
 * used.
 */
package app.aurora;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FetchAsyncTask extends AsyncTask {
    public static final ExecutorService threadPool = Executors.newFixedThreadPool(3);
    /**
     * Passed to the forecast source by NetworkRequest2 for the three-day Kp JSON request.
     */
    public boolean started;
    public CoordinateTask pendingUpdate;
    /**
     * body and kind are set by NetworkRequest2.lookup from the raw response and feed type, and
     * cleared after delivery or cancellation.
     */
    public String body;
    public String kind;
    public final CancellableRequest request = new CancellableRequest();
    public FailureListener callback;
    public final int taskId;

    public FetchAsyncTask(FailureListener failureListener, int taskId) {
        this.callback = failureListener;
        this.taskId = taskId;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        String[] strArr = (String[]) objArr;
        NetworkRequest2 networkRequest2 = new NetworkRequest2(this, strArr);
        return (String) HttpClient.runWithContext(this.request, networkRequest2);
    }

    @Override
    public final void onCancelled(Object str) {
        this.callback = null;
        this.pendingUpdate = null;
        this.body = null;
    }

    @Override
    public final void onPostExecute(Object obj) {
        String str = (String) obj;
        // The listener is read and cleared first so this task calls it at most once.
        FailureListener fragmentFailureCallbacks = this.callback;
        this.callback = null;
        if (!isCancelled()) {
            CoordinateTask appWidgetViewUpdateTask = this.pendingUpdate;
            if (appWidgetViewUpdateTask != null && this.body != null) {
                String kind = this.kind;
                AuroraFragment auroraFragment = (AuroraFragment) appWidgetViewUpdateTask.owner;
                // Only apply the result if no newer refresh has started since
                if (appWidgetViewUpdateTask.index == auroraFragment.refreshGeneration) {
                    ReportSubmitter reportSubmitter = (ReportSubmitter) appWidgetViewUpdateTask.payload;
                    reportSubmitter.getClass();
                    SolarWindXmlParser appWidgetView = (SolarWindXmlParser) appWidgetViewUpdateTask.view;
                    if (appWidgetView != null) {
                        // Parsing the raw body runs on the submitter's executor rather than on the
                        // UI thread.
                        BackgroundTask5 backgroundAsyncTask = new BackgroundTask5(reportSubmitter, appWidgetView, kind, this.body);
                        reportSubmitter.executor.execute(backgroundAsyncTask);
                    }
                }
            }
        }
        // Pending data is released whether or not it was used, so the finished task holds no
        // references to it.
        this.pendingUpdate = null;
        this.body = null;
        // The listener gets whatever doInBackground returned, which is the UNDEFINED marker when
        // NetworkRequest2.compute fails.
        if (!isCancelled() && fragmentFailureCallbacks != null) {
            fragmentFailureCallbacks.onResult(this.taskId, str);
        }
    }
}
