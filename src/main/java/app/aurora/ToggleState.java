/*
 * Mutable pair of flags; only running is volatile, for reads across threads.
 */
package app.aurora;

public final class ToggleState {
    public boolean enabled;
    public volatile boolean running;
}
