/*
 * Applies a loaded SampledSeries to a ForecastViewModel's state, ignoring results from superseded
 * requests and those arriving after the model stops listening or is destroyed. It keeps the user
 * on the same moment by timestamp. Cached frame groups are cleared only when the points differ. It
 * then selects the index series.indexAt gives for that time and queues warm-up frame requests
 * spreading out from it. Every accepted result, with or without a series, ends by calling
 * scheduleRefresh.
 */
package app.aurora;

import java.util.List;

public final class ResultApplier {
    /**
     * Compared with the model's requestId; any mismatch drops the result without touching state.
     */
    public final int position;
    public final ForecastViewModel owner;

    public ResultApplier(ForecastViewModel instance, int i) {
        this.owner = instance;
        this.position = i;
    }

    public final void applyResult(SampledSeries series, boolean fromCache) {
        ForecastViewModel instance = this.owner;
        if (this.position != instance.requestId) {
            return;
        }
        ForecastState forecastState = instance.playerState;
        if (!forecastState.listening || this.owner.destroyed) {
            return;
        }
        // pendingLoad is cleared and loading ended even for a null series, so a failed load still
        // leaves the loading state.
        this.owner.pendingLoad = null;
        forecastState.loading = false;
        forecastState.fromCache = fromCache;
        if (series != null) {
            long currentTimeMillis;
            SampledSeries existingSeries = forecastState.series;
            // The anchor is the selected point's timestamp when there is one, otherwise the
            // current time, so a refresh stays on the same moment even when indices shift, e.g. a
            // selected 10:00 stays 10:00 after new points are prepended.
            if (existingSeries == null || forecastState.selectedIndex < 0) {
                this.owner.repository.httpClient.getClass();
                currentTimeMillis = System.currentTimeMillis();
            } else {
                TimestampedText anchorPoint = (TimestampedText)
                        existingSeries.points.get(forecastState.selectedIndex);
                currentTimeMillis = anchorPoint.timestamp;
            }
            existingSeries = forecastState.series;
            List newPoints = series.points;
            // Caches are kept only when the new list has the same size and every timestamp and
            // text matches pairwise.
            boolean needClearCaches = true;
            if (existingSeries != null) {
                List existingPoints = existingSeries.points;
                if (existingPoints.size() == newPoints.size()) {
                    boolean pointsChanged = false;
                    for (int i = 0; i < existingPoints.size(); i++) {
                        if (pointsChanged)
                            break;
                        TimestampedText existingPoint = (TimestampedText) existingPoints.get(i);
                        TimestampedText newPoint = (TimestampedText) newPoints.get(i);
                        if (existingPoint.timestamp != newPoint.timestamp
                                || !existingPoint.text.equals(newPoint.text))
                            pointsChanged = true;
                    }
                    if (!pointsChanged)
                        needClearCaches = false;
                }
            }
            forecastState.series = series;
            String requestSessionId = this.owner.sessionId;
            FrameCache frameCache = this.owner.frameCache;
            if (needClearCaches) {
                frameCache.cancel(requestSessionId + ".warm");
                frameCache.cancel(requestSessionId + ".near");
            }
            int warmCenterIndex = series.indexAt(currentTimeMillis);
            this.owner.selectFrame(warmCenterIndex, false);
            String groupPrefix = requestSessionId + ".warm";
            int warmPos = 0;
            frameCache.getClass();
            // Request frames outward from the selected index, alternating forward and backward.
            while (warmPos < newPoints.size()) {
                // For example, centre 3 with 6 points requests 3, 4, 2, 5, 1, 0. Running size
                // iterations covers both sides whatever the centre, indices off either end are
                // skipped, and warmPos 0 requests the centre once.
                int i2 = warmCenterIndex + warmPos;
                int i3 = warmCenterIndex - warmPos;
                if (i2 < newPoints.size())
                    frameCache.request(((TimestampedText)
                            newPoints.get(i2)).text, groupPrefix, 2, null);
                if (warmPos > 0 && i3 >= 0)
                    frameCache.request(((TimestampedText)
                            newPoints.get(i3)).text, groupPrefix, 2, null);
                warmPos++;
            }
            this.owner.scheduleRefresh();
            return;
        }
        this.owner.scheduleRefresh();
    }
}
