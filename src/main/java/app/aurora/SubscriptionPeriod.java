/*
 * Subscription plans, each with a string id and an ISO 8601 period; lifetime has no period, so its
 * isoDuration is null.
 */
package app.aurora;

public enum SubscriptionPeriod {
    MONTHLY("monthly", "P1M"),
    SIX_MONTHS("six-months", "P6M"),
    LIFETIME("lifetime", null);

    public final String id;
    public final String isoDuration;

    SubscriptionPeriod(String id, String isoDuration) {
        this.id = id;
        this.isoDuration = isoDuration;
    }
}
