/*
 * Opens the alert info dialog from the parent fragment manager, choosing the pro or free text by
 * the flag given at construction.
 */
package app.aurora;

import android.view.View;

import com.welvabex.auroraalerts.R;

public final class InfoDialogClickListener implements View.OnClickListener {
    public final AlertSetupDialog fragment;
    public final boolean showPro;

    public InfoDialogClickListener(AlertSetupDialog f, boolean showPro) {
        this.fragment = f;
        this.showPro = showPro;
    }

    @Override
    public final void onClick(View v) {
        AlertSetupDialog f = this.fragment;
        // The last argument, false, is the info dialog's pro flag, separate from showPro.
        InfoDialogFragment.show(f.getParentFragmentManager(), f.getString(R.string.alert_title), f.getString(this.showPro ? R.string.alert_aria_pro : R.string.alert_aria_free), false);
    }
}
