/*
 * Fetches a forecast for one coordinate pair and posts it back to the owning dialog's handler,
 * tagged with the row index. When the task is disabled, or when the cache lookup throws or runs
 * out of memory, the posted forecast is null, and the enabled flag goes along with it.
 */
package app.aurora;

public final class ForecastTask implements ResultTask {
    public final ForecastTrendDialog owner;
    public final boolean enabled;
    public final int index;
    public final double latitude;
    public final double longitude;

    public ForecastTask(ForecastTrendDialog owner, boolean enabled, double latitude, double longitude, int index) {
        this.owner = owner;
        this.enabled = enabled;
        this.latitude = latitude;
        this.longitude = longitude;
        this.index = index;
    }

    @Override
    public Object compute() {
        double latitude = this.latitude;
        double longitude = this.longitude;
        ParsedList forecast = null;
        if (enabled) {
            try {
                forecast = ForecastCache.defaultCache.getForecast(latitude, longitude);
            } catch (Exception | OutOfMemoryError ignored) {
            }
        }
        // The result travels only through this post, on the handler's thread; compute itself
        // returns null in every case.
        owner.handler.post(new ForecastDialogUpdater(owner, index, forecast, enabled));
        return null;
    }
}
