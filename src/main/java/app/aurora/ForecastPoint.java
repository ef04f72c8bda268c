/*
 * Holds one hourly chart point; both values pass through ForecastResult.toValidPercent, and render
 * prints a dash for a null value.
 */
package app.aurora;

public final class ForecastPoint {
    public final long timeMillis;
    public final Double kp;
    public final Double hp60;

    public ForecastPoint(long timeMillis, Double kp, Double hp60) {
        this.timeMillis = timeMillis;
        this.kp = ForecastResult.toValidPercent(kp);
        this.hp60 = ForecastResult.toValidPercent(hp60);
    }
}
