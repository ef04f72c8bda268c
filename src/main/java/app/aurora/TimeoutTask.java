/*
 * Runnable that fails its TaskCompletionSource with an IOException whose message depends on kind:
 * 0 for a restore, anything else for a billing query. trySetException leaves an already completed
 * task unchanged.
 */
package app.aurora;

import java.io.IOException;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TimeoutTask implements Runnable {
    public final int kind;
    public final TaskCompletionSource callback;

    public TimeoutTask(TaskCompletionSource callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.callback.trySetException(new IOException("Restore timed out"));
                return;
            default:
                this.callback.trySetException(new IOException("Billing query timed out"));
                return;
        }
    }
}
