/*
 * Handles a dialog click in one of two roles fixed by the constructor used. With id 0, the tapped
 * entry becomes the selected location, the fragment's city names are refreshed and the dialog
 * closes. Any other id asks the host activity to show its locations.
 */
package app.aurora;

import android.content.DialogInterface;

import com.welvabex.auroraalerts.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int id;
    public final SettingsFragment fragment;

    public DialogClickListener(final SettingsFragment fragment, final AppPrefs prefs) {
        id = 0;
        this.fragment = fragment;
    }

    public DialogClickListener(final SettingsFragment fragment) {
        id = 1;
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final SettingsFragment fragment = this.fragment;
        switch (id) {
            case 0 -> {
                AppPrefs.selectLocation(which, null);
                fragment.refreshCityNames();
                dialog.dismiss();
            }
            // Reached for id 1; the cast fails unless the fragment is attached to a MainActivity.
            default -> ((MainActivity) fragment.requireActivity()).showLocations();
        }
    }
}
