/*
 * Handles fragment results for a NotificationWindowDialog, choosing the handling by kind. Kind 0
 * stores a picked minute as the start or end and refreshes the labels. Any other kind saves the
 * start and end schedule and dismisses the dialog, but only when the result says "keep".
 */
package app.aurora;

import android.os.Bundle;

import androidx.fragment.app.FragmentResultListener;

public final class ResultListener implements FragmentResultListener {
    public final NotificationWindowDialog owner;
    public final int kind;

    public ResultListener(NotificationWindowDialog owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }


    @Override
    public final void onFragmentResult(String string, Bundle bundle) {
        int position;
        int n;
        NotificationWindowDialog notificationWindowDialog;
        switch (this.kind) {
            case 0: {
                notificationWindowDialog = this.owner;
                // A missing "start" key reads as false, so the minute is stored as the end.
                n = bundle.getBoolean("start") ? 1 : 0;
                position = bundle.getInt("minute");
                if (n != 0) {
                    notificationWindowDialog.startMinute = position;
                } else {
                    notificationWindowDialog.endMinute = position;
                }
                notificationWindowDialog.updateLabels();
                return;
            }
            default: {
                notificationWindowDialog = this.owner;

                n = bundle.getBoolean("keep") ? 1 : 0;
                // When "keep" is false or absent, nothing is saved and the dialog stays open.
                if (n != 0) {
                    var anInt = bundle.getInt("start");
                    var anInt2 = bundle.getInt("end");
                    ScheduleUtils.saveSchedule(notificationWindowDialog.requireContext(), anInt, anInt2);
                    notificationWindowDialog.dismiss();
                }
                return;
            }
        }
    }
}
