/*
 * Button action for LocationQuotaDialog. Kind 0 dismisses the dialog and opens the paywall with
 * source "locations" and entry "location_limit"; any other kind only dismisses.
 */
package app.aurora;

public final class DialogDismissAction implements Runnable {
    public final int kind;
    public final LocationQuotaDialog dialog;

    public DialogDismissAction(LocationQuotaDialog locationQuotaDialog, int i) {
        this.kind = i;
        this.dialog = locationQuotaDialog;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
            LocationQuotaDialog locationQuotaDialog = this.dialog;
            locationQuotaDialog.dismiss();
            locationQuotaDialog.startActivity(PaywallTracking.intentFor(locationQuotaDialog.requireContext(), "locations", "location_limit"));
            break;
        default:
            this.dialog.dismiss();
        }
    }
}
