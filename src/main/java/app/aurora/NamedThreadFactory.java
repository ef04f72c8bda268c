/*
 * Thread factory whose mode picks the thread setup. Modes 0 to 2 wrap the task in DispatchRunnable
 * with argument 9 under an Enlil name. Mode 3 makes a daemon geocoder thread that does not keep
 * the JVM alive, and any other mode makes a plain named thread.
 */
package app.aurora;

import app.dispatch.DispatchRunnable;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int mode;

    public NamedThreadFactory(int mode) {
        this.mode = mode;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.mode) {
            case 0:
                return new Thread(new DispatchRunnable(runnable, 9), "Enlil warmup");
            case 1:
                return new Thread(new DispatchRunnable(runnable, 9), "Enlil selected");
            case 2:
                return new Thread(new DispatchRunnable(runnable, 9), "Enlil disk");
            case 3: {
                Thread thread = new Thread(runnable, "AuroraGeocoder");
                thread.setDaemon(true);
                return thread;
            }
            default:
                return new Thread(runnable, "heartbeat-information-executor");
        }
    }
}
