/*
 * Process-wide singleton that starts a background config load and publishes its progress as
 * SettingsState through LiveData, starting from an empty, idle state.
 */
package app.aurora;

import androidx.lifecycle.MutableLiveData;

import app.constraints.TaskRunnable;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ConfigLoader {
    public static final ConfigLoader INSTANCE = new ConfigLoader();
    public final MutableLiveData<SettingsState> liveData = new MutableLiveData<>(new SettingsState(null, false));
    public boolean loaded;
    public boolean loading;

    public final void load() {
        // Once loading is set, repeat calls return early instead of starting a second executor.
        if (loading) {
            return;
        }
        loading = true;
        SettingsState state = new SettingsState(null, true);
        // postValue delivers on the main thread, so observers see the in-progress state even when
        // load is called from another thread.
        liveData.postValue(state);
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new TaskRunnable(8, this, executor));
    }
}
