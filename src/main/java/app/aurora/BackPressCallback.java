/*
 * Routes a back press to one of several screens, picked by an integer type fixed at construction:
 * 0 asks AlertPresetsActivity to exit, 1 leaves location setup for the locations screen, 2 pops
 * the settings fragment's child back stack, and any other value refreshes the alerts menu. The
 * owner is cast on each press, so it must be the class that matches the type.
 */
package app.aurora;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import com.welvabex.auroraalerts.AlertPresetsActivity;
import com.welvabex.auroraalerts.MainActivity;

// Back handling for several screens; the type selects which owner is handled.
public final class BackPressCallback extends OnBackPressedCallback {
    public final int callbackType;
    public final Object owner;

    public BackPressCallback(Object owner, int type) {
        super(true);
        this.callbackType = type;
        this.owner = owner;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (this.callbackType) {
            case 0:
                ((AlertPresetsActivity) this.owner).onExitRequested();
                return;
            case 1:
                LocationSetupFragment f = (LocationSetupFragment) this.owner;
                f.backCallback.running = true;
                ((MainActivity) f.requireActivity()).showLocations();
                return;
            case 2:
                SettingsFragment sf = (SettingsFragment) this.owner;
                FragmentManager manager = sf.getChildFragmentManager();
                // Pops the child back stack.
                manager.popBackStack();
                return;
            default:
                ((AlertsFragment) this.owner).refreshMenu();
                return;
        }
    }

    // Starts disabled.
    public BackPressCallback(SettingsFragment fragment) {
        // While disabled, the dispatcher skips this callback and the press goes to the next
        // enabled one.
        super(false);
        this.callbackType = 2;
        this.owner = fragment;
    }
}
