/*
 * Static helpers for the accuracy values of android.location.Location. The has, get and set
 * methods forward straight to the platform calls. The clear methods instead remove a single
 * accuracy bit from the Location's field mask, using reflection supplied by LocationFlagsAccessor.
 * Reflection failures are rethrown as linkage errors that carry the original exception as their
 * cause.
 */
package app.location;

import app.reflection.LocationFlagsAccessor;

import android.location.Location;

public abstract class LocationAccuracy {
    public static boolean hasBearingAccuracy(Location location) {
        return location.hasBearingAccuracy();
    }

    public static float getBearingAccuracyDegrees(Location location) {
        return location.getBearingAccuracyDegrees();
    }

    public static boolean hasVerticalAccuracy(Location location) {
        return location.hasVerticalAccuracy();
    }

    public static float getVerticalAccuracyMeters(Location location) {
        return location.getVerticalAccuracyMeters();
    }

    public static boolean hasSpeedAccuracy(Location location) {
        return location.hasSpeedAccuracy();
    }

    public static float getSpeedAccuracyMetersPerSecond(Location location) {
        return location.getSpeedAccuracyMetersPerSecond();
    }

    public static void setBearingAccuracyDegrees(Location location, float f) {
        location.setBearingAccuracyDegrees(f);
    }

    public static void setVerticalAccuracyMeters(Location location, float f) {
        location.setVerticalAccuracyMeters(f);
    }

    public static void setSpeedAccuracyMetersPerSecond(Location location, float f) {
        location.setSpeedAccuracyMetersPerSecond(f);
    }

    public static void clearBearingAccuracyFlag(Location location) {
        try {
            // Reads the mask byte, ANDs it with the complement of the bearing bit and writes it
            // back, leaving the other bits untouched; for example, mask 0x07 with bit 0x02 becomes
            // 0x05.
            byte flags = (byte) (LocationFlagsAccessor.getFieldsMaskField().getByte(location) & (~LocationFlagsAccessor.getBearingAccuracyMask()));
            LocationFlagsAccessor.getFieldsMaskField().setByte(location, flags);
        } catch (NoSuchFieldException e) {
            NoSuchFieldError noSuchFieldError = new NoSuchFieldError();
            noSuchFieldError.initCause(e);
            throw noSuchFieldError;
        } catch (IllegalAccessException e) {
            IllegalAccessError illegalAccessError = new IllegalAccessError();
            illegalAccessError.initCause(e);
            throw illegalAccessError;
        }
    }

    public static void clearSpeedAccuracyFlag(Location location) {
        try {
            // Same read, clear and write as the bearing case, applied to the speed bit.
            byte flags = (byte) (LocationFlagsAccessor.getFieldsMaskField().getByte(location) & (~LocationFlagsAccessor.getSpeedAccuracyMask()));
            LocationFlagsAccessor.getFieldsMaskField().setByte(location, flags);
        } catch (NoSuchFieldException e) {
            NoSuchFieldError noSuchFieldError = new NoSuchFieldError();
            noSuchFieldError.initCause(e);
            throw noSuchFieldError;
        } catch (IllegalAccessException e) {
            IllegalAccessError illegalAccessError = new IllegalAccessError();
            illegalAccessError.initCause(e);
            throw illegalAccessError;
        }
    }

    public static void clearVerticalAccuracyFlag(Location location) {
        try {
            byte flags = (byte) (LocationFlagsAccessor.getFieldsMaskField().getByte(location) & (~LocationFlagsAccessor.getVerticalAccuracyMask()));
            LocationFlagsAccessor.getFieldsMaskField().setByte(location, flags);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            IllegalAccessError illegalAccessError = new IllegalAccessError();
            illegalAccessError.initCause(e);
            throw illegalAccessError;
        }
    }
}
