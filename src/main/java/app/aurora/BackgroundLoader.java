/*
 * Runs one fetch on a shared two-thread pool and races it against a task posted 8000 ms later on
 * the main handler, delivering a DateRange through LiveData. finish is idempotent: the first call
 * sets cancelled, removes the delayed task, disposes pending work, cancels the fetch and posts the
 * value, and later calls do nothing.
 */
package app.aurora;

import android.os.Handler;
import android.os.Looper;

import app.ui.WindowInsetsMenuCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class BackgroundLoader {
    public final androidx.lifecycle.MutableLiveData<DateRange> result = new androidx.lifecycle.MutableLiveData<>();
    public boolean cancelled;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final WindowInsetsMenuCallback pendingTasks = new WindowInsetsMenuCallback();
    public final OutlookFetchRunnable timeoutTask = new OutlookFetchRunnable(this, 0);
    public final Future future;
    public static final ExecutorService executor = Executors.newFixedThreadPool(2);

    public BackgroundLoader() {
        this.handler.postDelayed(this.timeoutTask, 8000L);
        OutlookFetchRunnable fetchTask = new OutlookFetchRunnable(this, 1);
        this.future = executor.submit(fetchTask);
    }

    public final void finish(DateRange range) {
        if (!this.cancelled) {
            this.cancelled = true;
            this.handler.removeCallbacks(this.timeoutTask);
            this.pendingTasks.dispose();
            // The future can still be null if finish runs before the constructor has stored it.
            Future future = this.future;
            if (future != null) {
                // Passing true interrupts the fetch thread if it is still running.
                future.cancel(true);
            }

            // postValue may be called from any thread; observers receive the value on the main
            // thread.
            this.result.postValue(range);
        }
    }
}
