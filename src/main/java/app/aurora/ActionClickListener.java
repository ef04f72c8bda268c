/*
 * Routes a click to one of three actions on the owning AlertsFragment, chosen by the action code
 * fixed at construction: refresh its menu, reload location and list data, or open settings.
 */
package app.aurora;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final AlertsFragment target;

    public ActionClickListener(AlertsFragment owner, int action) {
        this.action = action;
        target = owner;
    }

    @Override
    public void onClick(View view) {
        AlertsFragment owner = target;
        // Code 0 refreshes the menu and 1 reloads data; any other value, not only 2, opens
        // settings.
        switch (action) {
            case 0: {
                owner.refreshMenu();
                return;
            }
            case 1: {
                // The cast requires the host activity to be MainActivity, and the activity's
                // location data is refreshed before the list reload runs.
                MainActivity activity = (MainActivity) owner.requireActivity();
                activity.refreshLocationData();
                owner.dataSource.refresh(owner.items, true);
                return;
            }
            default: {
                Fragment fragment = owner;
                fragment.requireActivity().findViewById(R.id.settings_root).setVisibility(View.VISIBLE);
                MainActivity mainActivity = (MainActivity) fragment.requireActivity();
                // With no options menu yet, the settings root is still shown, but the settings
                // item is not routed through onOptionsItemSelected.
                if (mainActivity.optionsMenu != null) {
                    mainActivity.onOptionsItemSelected(mainActivity.optionsMenu.findItem(R.id.menu_settings));
                }
            }
        }
    }
}
