/*
 * Holds a four-thread executor and a main-thread Handler that is created lazily and guarded by
 * lock. It builds Handlers whose messages are asynchronous where possible. On API 28 and later a
 * factory builds the Handler. On earlier versions the three-argument Handler constructor is called
 * reflectively, with a plain Handler as fallback.
 */
package threading;

import compat.AsyncHandlerFactory;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import concurrency.WorkerThreadFactory;

import core.ExecutorBase;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Creates Handlers and holds an ExecutorService.
 */
public final class HandlerHolder extends ExecutorBase {
    public final Object lock;
    /**
     * volatile so that the double-checked creation in MainThreadPoster.post publishes the fully
     * built Handler to other threads.
     */
    public volatile Handler mainHandler;

    public final ExecutorService executor;

    public HandlerHolder() {
        this.lock = new Object();
        this.executor = Executors.newFixedThreadPool(4, new WorkerThreadFactory(1));
    }

    public static Handler createHandler(Looper looper) {
        if (Build.VERSION.SDK_INT >= 28) {
            return AsyncHandlerFactory.create(looper);
        }

        try {
            Constructor<Handler> constructor = Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE);
            // Passes a null callback and true for the async flag.
            return constructor.newInstance(looper, null, true);
        } catch (IllegalAccessException e) {
            // Any reflection failure in these four catches falls back to an ordinary Handler on
            // the same looper.
            return new Handler(looper);
        } catch (InstantiationException e) {
            return new Handler(looper);
        } catch (NoSuchMethodException e) {
            return new Handler(looper);
        } catch (InvocationTargetException e) {
            return new Handler(looper);
        }
    }
}
