/*
 * Adapts an Android Handler to Executor, so each task is posted to run on that Handler's thread.
 */
package app.aurora;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(final Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(final Runnable runnable) {
        handler.post(runnable);
    }
}
