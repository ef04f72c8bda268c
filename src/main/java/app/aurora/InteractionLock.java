package app.aurora;

/**
 * Guards the saved-location list against edits while a location change is still being sent to the
 * server: deleting a row then would shift the indices the pending settings request refers to.
 */
public abstract class InteractionLock {
    public static boolean isLocked() {
        return SettingsSync.hasPending();
    }
}
