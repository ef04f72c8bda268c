/*
 * Holds the single constant NONE, equal to zero.
 */
package app.location;

import java.util.WeakHashMap;

public abstract class LocationConstants {
    public static final int NONE = 0;

    static {
        new WeakHashMap<>();
    }
}
