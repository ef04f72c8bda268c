/*
 * Handles AlertSetupDialog buttons: mode 0 only dismisses, while any other mode sets owner.busy,
 * stores a new DeferredStartupTask in owner.pendingDismiss, then dismisses.
 */
package app.aurora;

import android.view.View;

public final class DialogClickListener4 implements View.OnClickListener {
    public final int mode;
    public final AlertSetupDialog owner;

    public DialogClickListener4(AlertSetupDialog owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch(mode) {
            case 0:
                this.owner.dismiss();
                break;

            default:
                // busy is not reset here, so later taps on this dialog create no second task.
                if(!owner.busy) {
                    owner.busy = true;
                    owner.pendingDismiss = new DeferredStartupTask(owner.requireContext(), 0);
                    owner.dismiss();
                }
                break;
        }
    }
}
