/*
 * Clears the watchdog's progressDialog reference when that dialog is dismissed, so the host no
 * longer holds a closed dialog.
 */
package app.aurora;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final TaskWatchdog host;
    public DialogDismissListener(TaskWatchdog host) {
        this.host = host;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        this.host.progressDialog = null;
    }
}
