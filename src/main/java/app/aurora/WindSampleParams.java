/*
 * Holds one solar wind sample, speed, density, bz and bt, with its time span, checking each
 * value's range in the constructor. Any value that fails a check throws, so no object exists with
 * bad values.
 */
package app.aurora;

public final class WindSampleParams {
    public final double bz, density, bt, speed;
    public final long endTime, startTime;

    public WindSampleParams(double speed, double density, double bz, double bt, long startTime, long endTime) {
        AppUtils.validateMeasurement(speed, 0.0d, 10000.0d);
        // This extra check also rejects 0, so speed must be strictly positive.
        if (speed <= 0.0d) {
            throw new IllegalArgumentException("Invalid speed");
        }
        AppUtils.speedToDelay(speed);
        this.speed = speed;
        // density must lie in 0 to 10E5 (1,000,000). Unlike bz, it takes no negatives.
        AppUtils.validateMeasurement(density, 0.0d, 10E5d);
        this.density = density;
        // bz is the only value allowed to be negative, within ±10000.
        AppUtils.validateMeasurement(bz, -10000.0d, 10000.0d);
        this.bz = bz;
        AppUtils.validateMeasurement(bt, 0.0d, 10000.0d);
        this.bt = bt;
        // The times are stored as given, with no check that start precedes end.
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
