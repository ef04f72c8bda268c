package app.aurora;

/**
 * Plan card text of the settings screen (AlertTask kind 6): the plan's label and its status line
 * (active, renews/ends on a date, or the free plan).
 */
public final class Entitlement {
    public final String planLabel;
    public final String status;

    public Entitlement(String planLabel, String status) {
        this.planLabel = planLabel;
        this.status = status;
    }
}
