package app.aurora;

import androidx.fragment.app.FragmentManager;

/**
 * Holds a reference to the SettingsFragment that owns related callbacks; as the back-stack
 * listener of its child fragments it refreshes the placeholder when a sub-page opens or closes.
 */
public final class HostHolder implements FragmentManager.OnBackStackChangedListener {
    public final SettingsFragment host;

    public HostHolder(SettingsFragment host) {
        this.host = host;
    }

    @Override
    public void onBackStackChanged() {
        host.updateEmptyState();
    }
}
