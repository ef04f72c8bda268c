package app.aurora;

import app.constraints.TaskRunnable;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A process-wide singleton. While loading is true, further load() calls return at once.
 */
public final class ConfigLoader {
    public static final ConfigLoader INSTANCE = new ConfigLoader();
    public final androidx.lifecycle.B_2 liveData = new androidx.lifecycle.B_2(new SettingsState(null, false));
    public boolean loaded;
    public boolean loading;

    public final void load() {
        if (loading) {
            return;
        }
        loading = true;
        SettingsState state = new SettingsState(null, true);
        // The in-progress state is published before the task is queued.
        liveData.h(state);
        // Each load creates a fresh single-thread executor and hands it to the task.
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new TaskRunnable(8, this, executor));
    }
}
