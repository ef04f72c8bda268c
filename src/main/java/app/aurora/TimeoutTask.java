package app.aurora;

import java.io.IOException;

import app.tasks.ResultCallback;

/**
 * Fails the callback with an IOException when run. Kind 0 reports a restore timeout, and any other
 * kind reports a billing query timeout.
 */
public final class TimeoutTask implements Runnable {
    public final int kind;
    public final ResultCallback callback;

    public TimeoutTask(ResultCallback callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.callback.fail(new IOException("Restore timed out"));
                return;
            default:
                this.callback.fail(new IOException("Billing query timed out"));
                return;
        }
    }
}
