/*
 * Lazily created, process-wide singleton that posts Runnables to the main looper through its
 * HandlerHolder. The main Handler is created on the first post.
 */
package threading;

import android.os.Looper;

import common.TaskRunner;

import core.ExecutorBase;

/**
 * Posts Runnables back to the main/UI thread.
 */
public final class MainThreadPoster extends ExecutorBase {
    public static volatile MainThreadPoster instance;

    public final HandlerHolder handlerHolder;

    public static final TaskRunner helper = new TaskRunner(1);

    public MainThreadPoster() {
        this.handlerHolder = new HandlerHolder();
    }

    public static MainThreadPoster getInstance() {
        // Double-checked locking: the volatile field lets this unlocked read see only a fully
        // constructed instance.
        if (instance != null) {
            return instance;
        }

        synchronized (MainThreadPoster.class) {
            if (instance == null) {
                instance = new MainThreadPoster();
            }
        }

        return instance;
    }

    public final void post(Runnable runnable) {
        HandlerHolder holder = handlerHolder;
        // Checks again under the holder's lock, so concurrent first posts create only one Handler.
        if (holder.mainHandler == null) {
            Object lock = holder.lock;
            synchronized (lock) {
                if (holder.mainHandler == null) {
                    holder.mainHandler = HandlerHolder.createHandler(Looper.getMainLooper());
                }
            }
        }
        holder.mainHandler.post(runnable);
    }
}
