/*
 * Watches AsyncTasks held in the tasks map, each wrapped with its elapsedRealtime creation time,
 * for any that runs longer than timeoutMs (10 seconds). scheduleCheck posts checkRunnable on the
 * main-thread handler for the moment the oldest unfinished task passes the limit. hasStalledTask
 * reports whether one already has. Scheduling happens only while isEligible holds. reset clears
 * the tasks and any progress dialog, while stop only deactivates and drops the dialog.
 */
package app.aurora;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.Collection;
import java.util.HashMap;

import app.dispatch.DispatchRunnable;

/// Tracks running tasks and schedules a check for when one of them exceeds the timeout.
public final class TaskWatchdog {
    public final Fragment fragment;
    public final Runnable onTimeout;
    public final long timeoutMs;

    public final HashMap tasks = new HashMap<>();
    public final Handler handler = new Handler(Looper.getMainLooper());

    public boolean active;
    public boolean dialogShown;
    public AlertDialog progressDialog;

    public TaskWatchdog(Fragment fragment, Runnable onTimeout) {
        this.fragment = fragment;
        this.onTimeout = onTimeout;
        this.timeoutMs = 10000L;
    }

    public final boolean hasStalledTask() {
        long now = SystemClock.elapsedRealtime();
        // Cancelled and finished tasks don't count as stalled. The comparison is strict, so a task
        // exactly timeoutMs old is not yet stalled.
        for(TimestampedHolder entry : (Collection<TimestampedHolder>) tasks.values()) {
            AsyncTask<?, ?, ?> task = entry.payload;
            if(!task.isCancelled()
                && task.getStatus() != AsyncTask.Status.FINISHED
                && (now - entry.createdAt) > timeoutMs) {
                return true;
            }
        }
        return false;
    }
    public final boolean isEligible() {
        if(active
            && fragment.isAdded()
            && fragment.getView() != null
            && !fragment.getParentFragmentManager().isStateSaved()) {
            AppPrefs.getInstance(fragment.requireContext());
            // Besides the fragment being active, attached, with a view and unsaved state, watching
            // requires the prefer_mirror_sources preference to be off.
            return !AppPrefs.getPrefs().getBoolean("prefer_mirror_sources", false);
        }
        return false;
    }

    public final DispatchRunnable checkRunnable = new DispatchRunnable(this, 16);

    public final void scheduleCheck() {
        // Any pending check is removed first, so only one is queued at a time.
        handler.removeCallbacks(checkRunnable);
        if(dialogShown) {
            return;
        }
        if(!isEligible()) {
            return;
        }
        long nextDue = Long.MAX_VALUE;
        long now = SystemClock.elapsedRealtime();
        for(TimestampedHolder entry : (Collection<TimestampedHolder>) tasks.values()) {
            AsyncTask<?, ?, ?> task = entry.payload;
            if(task.isCancelled() || task.getStatus() == AsyncTask.Status.FINISHED) {
                continue;
            }
            // The extra millisecond makes the strict test in hasStalledTask pass when the check
            // fires. For a task created at 1000, the check is due at 11001, so at now 5000 the
            // delay is 6001.
            long due = entry.createdAt + timeoutMs + 1L;
            nextDue = Math.min(nextDue, Math.max(0L, due - now));
        }
        // Nothing is posted when no live task remains.
        if(nextDue != Long.MAX_VALUE) {
            handler.postDelayed(checkRunnable, nextDue);
        }
    }

    public final void reset() {
        handler.removeCallbacks(checkRunnable);
        tasks.clear();
        dialogShown = false;
        if(progressDialog != null) {
            AlertDialog dialog = progressDialog;
            progressDialog = null;
            dialog.dismiss();
        }
    }

    public final void stop() {
        active = false;
        handler.removeCallbacks(checkRunnable);
        if(progressDialog != null) {
            dialogShown = false;
            if(progressDialog != null) {
                AlertDialog dialog = progressDialog;
                progressDialog = null;
                dialog.dismiss();
            }
        }
    }
}
