/*
 * Bridges two callbacks to one ReportSubmitter. Each LiveData change triggers its sendOnResume,
 * and completion of a Task, successful or failed, clears its uploading flag.
 */
package app.aurora;

import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class ChangeObserver implements OnCompleteListener, Observer {
    public final ReportSubmitter owner;

    public ChangeObserver(ReportSubmitter owner) {
        this.owner = owner;
    }

    @Override
    public void onChanged(Object obj) {
        owner.sendOnResume();
    }

    @Override
    public void onComplete(Task task) {
        owner.uploading = false;
    }
}
