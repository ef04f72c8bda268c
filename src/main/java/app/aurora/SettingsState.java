/*
 * Immutable pair of a possibly null AppConfig result and a flag saying whether a load is running.
 */
package app.aurora;

import app.config.AppConfig;

public final class SettingsState {
    public final AppConfig result;
    public final boolean inProgress;

    public SettingsState(AppConfig result, boolean inProgress) {
        this.result = result;
        this.inProgress = inProgress;
    }
}
