package app.aurora;

import androidx.lifecycle.Observer;

import app.tasks.BackgroundTask;
import app.tasks.CompletionListener;

/**
 * Acts as both a LiveData observer and a task completion listener for the same ReportSubmitter.
 */
public final class ChangeObserver implements CompletionListener, Observer {
    public final ReportSubmitter owner;

    public ChangeObserver(ReportSubmitter owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged(Object obj) {
        owner.sendOnResume();
    }

    @Override
    public void onComplete(BackgroundTask task) {
        owner.uploading = false;
    }
}
