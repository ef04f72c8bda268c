/*
 * Handles a click in the alerts dialog by building a BackgroundTask for the owning fragment and
 * location names. If the clicked entry is the current selection, the task is handed to
 * AppPrefs.selectLocation as its completion action; otherwise it runs at once.
 */
package app.aurora;

import android.content.Context;
import android.content.DialogInterface;

import app.alerts.task.BackgroundTask;

public final class AlertActionListener implements DialogInterface.OnClickListener {
    public final AlertsFragment owner;
    public final Context context;
    public final String[] names;

    public final int index;

    public AlertActionListener(AlertsFragment owner, Context context, String[] names, int index) {
        this.owner = owner;
        this.context = context;
        this.names = names;
        this.index = index;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        AlertsFragment fragment = this.owner;
        Context context = this.context;
        // Makes sure AppPrefs has its application context before getSelectedLocation reads
        // preferences.
        AppPrefs.getInstance(context);
        BackgroundTask task = new BackgroundTask(15, fragment, context, names);
        // the selected location falls back to the first one before the task runs
        if (index == AppPrefs.getSelectedLocation()) {
            AppPrefs.selectLocation(0, task);
            return;
        }
        task.run();
    }
}
