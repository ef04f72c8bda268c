/*
 * Keeps the latest solar-wind reading (speed, Bz, density) with a trend flag per value, its source
 * label and two times, and persists it as JSON. update() merges a new fetch and refuses one older
 * than the data held. fromJson validates every field and falls back to an empty sample on anything
 * unexpected. Each quality field holds -1, 0 or 1 from trend(), or 2 when no comparison applied.
 */
package app.aurora;

import org.json.JSONObject;

public final class SolarWindSample {
    public double speed;
    public double bz;
    public double density;
    /**
     * 2 means no trend is known. fromJson maps values outside -1..2 back to 2.
     */
    public int speedQuality = 2;
    public int bzQuality = 2;
    public int densityQuality = 2;
    public String source = "";
    public long measuredAt;
    public long sampleTime;
    public boolean failed;

    public SolarWindSample() {
    }

    public final String toJson() {
        try {
            return new JSONObject().put("speed", this.speed).put("bz", this.bz).put("density", this.density).put("source", this.source).put("at", this.measuredAt).put("sampleAt", this.sampleTime).put("sd", this.speedQuality).put("bd", this.bzQuality).put("dd", this.densityQuality).put("failed", this.failed).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    public static SolarWindSample fromJson(String json) {
        SolarWindSample sample = new SolarWindSample();
        try {
            JSONObject root = new JSONObject(json);
            sample.speed = NumberParser.parseRangedNumber(root.get("speed").toString(), 0.0d, 10000.0d);
            sample.bz = NumberParser.parseRangedNumber(root.get("bz").toString(), -10000.0d, 10000.0d);
            sample.density = NumberParser.parseRangedNumber(root.get("density").toString(), 0.0d, 1000000.0d);
            sample.source = root.getString("source");
            // Only a positive speed from "DSCOVR" or "ACE" is accepted; otherwise an empty sample
            // is returned.
            if (sample.speed <= 0.0d || (!sample.source.equals("DSCOVR") && !sample.source.equals("ACE"))) {
                return new SolarWindSample();
            }
            sample.measuredAt = Math.max(0L, root.getLong("at"));
            sample.sampleTime = Math.max(0L, root.optLong("sampleAt"));
            int q = root.optInt("sd", 2);
            sample.speedQuality = (q < -1 || q > 2) ? 2 : q;
            int q2 = root.optInt("bd", 2);
            sample.bzQuality = (q2 < -1 || q2 > 2) ? 2 : q2;
            int q3 = root.optInt("dd", 2);
            sample.densityQuality = (q3 < -1 || q3 > 2) ? 2 : q3;
            sample.failed = root.optBoolean("failed");
            return sample;
        } catch (Exception e) {
            return new SolarWindSample();
        }
    }

    /**
     * Returns 0 when the change is below the threshold, otherwise its sign. A delta of 0.05 with
     * threshold 0.1 gives 0, and a delta of -3 with threshold 1 gives -1.
     */
    public static int trend(double delta, double threshold) {
        if (Math.abs(delta) < threshold) {
            return 0;
        }
        return delta > 0.0d ? 1 : -1;
    }

    public final void update(ParamsPair result, long fetchedAt) {
        WindSampleParams params = result.first;
        // Uses the end time, or the start time when the end time is not positive.
        long time = params.endTime > 0 ? params.endTime : params.startTime;
        // Drops a fetch older than the stored one, or a sample older than the one held.
        if (fetchedAt < this.measuredAt || (time > 0 && this.sampleTime > time)) {
            return;
        }
        String label = result.label;
        // Trends are computed only against a previous fetch from the same label at most 7200000 ms
        // (2 h) earlier. With a fetch 90 min later from the same label the flags are compared; 3 h
        // later they become 2.
        boolean sameSource = this.measuredAt > 0 && fetchedAt > this.measuredAt && fetchedAt - this.measuredAt <= 7200000 && this.source.equals(label);
        // When the sample time repeats, the old flags stay, but the values are still overwritten.
        boolean newSample = time == 0 || this.sampleTime == 0 || time != this.sampleTime;
        double newSpeed = params.speed;
        // WindSampleParams is built (speed, density, bz, bt): its second value is the density, the third Bz.
        double newBz = params.bz;
        double newDensity = params.density;
        if (newSample) {
            // The thresholds are 1.0 for speed and 0.1 for Bz and density.
            this.speedQuality = sameSource ? trend(newSpeed - this.speed, 1.0d) : 2;
            this.bzQuality = sameSource ? trend(newBz - this.bz, 0.1d) : 2;
            this.densityQuality = sameSource ? trend(newDensity - this.density, 0.1d) : 2;
        }
        this.speed = newSpeed;
        this.bz = newBz;
        this.density = newDensity;
        this.source = label;
        this.sampleTime = time;
        this.measuredAt = fetchedAt;
        this.failed = false;
    }
}
