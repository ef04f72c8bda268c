/*
 * Declares a readiness check and a callback that receives a Session.
 */
package app.aurora;

public interface ForecastSource {
    boolean isReady();
    void onDataReady(Session session);
}
