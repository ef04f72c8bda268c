package app.aurora;

public final class WindSampleParams {
    public final double bx, bz, pressure, speed;
    public final long endTime, startTime;

    public WindSampleParams(double speed, double bz, double bx, double pressure, long startTime, long endTime) {
        AppUtils.validateMeasurement(speed, 0.0d, 10000.0d);
        // Zero is rejected here, even though the range checked just above starts at 0.
        if (speed <= 0.0d) {
            throw new IllegalArgumentException("Invalid speed");
        }
        AppUtils.speedToDelay(speed);
        this.speed = speed;
        // bz must lie in 0 to 10E5 (1,000,000). Unlike bx, it takes no negatives.
        AppUtils.validateMeasurement(bz, 0.0d, 10E5d);
        this.bz = bz;
        AppUtils.validateMeasurement(bx, -10000.0d, 10000.0d);
        this.bx = bx;
        AppUtils.validateMeasurement(pressure, 0.0d, 10000.0d);
        this.pressure = pressure;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
