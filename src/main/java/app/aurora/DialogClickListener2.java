/*
 * One click listener for three dialogs, chosen by kind, which also fixes target's type. Kind 0
 * opens app settings from an UpdateDialogFragment, and 1 records that the update was declined. Any
 * other kind switches a TaskWatchdog to mirror sources and runs its timeout action.
 */
package app.aurora;

import android.content.DialogInterface;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0:
                UpdateDialogFragment updateDialogFragment = (UpdateDialogFragment) target;
                UpdateDialogFragment.openAppSettings(updateDialogFragment);
                return;
            case 1:
                AppPrefs.getInstance(((UpdateDialogFragment) target).requireContext());
                AppPrefs.getPrefs().edit().putBoolean("update_declined_3.4_57", true).apply();
                return;
            default:
                TaskWatchdog eventWatchdog = (TaskWatchdog) target;
                AppPrefs.getInstance(eventWatchdog.fragment.requireContext());
                // The in-memory flag and the stored preference are both set before onTimeout runs,
                // so whatever it starts already sees the switch, as do later launches.
                AppUtils.preferApiHost = true;
                AppPrefs.getPrefs().edit().putBoolean("prefer_mirror_sources", true).apply();
                eventWatchdog.onTimeout.run();
        }
    }
}
