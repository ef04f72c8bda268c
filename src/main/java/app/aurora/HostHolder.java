package app.aurora;

/**
 * Holds a reference to the SettingsFragment that owns related callbacks.
 */
public final class HostHolder {
    public final SettingsFragment host;

    public HostHolder(SettingsFragment host) {
        this.host = host;
    }
}
