/*
 * Holds a send status that starts at IDLE, plus one single-thread executor that lives as long as
 * the ViewModel. onCleared calls shutdownNow, which interrupts running work and drops queued
 * tasks.
 */
package app.aurora;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadStateViewModel extends ViewModel {
    public final MutableLiveData<SendStatus> state = new MutableLiveData<>(SendStatus.IDLE);
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public final void onCleared() {
        this.executor.shutdownNow();
    }
}
