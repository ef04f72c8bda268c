package app.aurora;

/**
 * Callback that receives the new on or off state after a toggle.
 */
public interface ToggleListener {
    void onToggled(boolean z);
}
