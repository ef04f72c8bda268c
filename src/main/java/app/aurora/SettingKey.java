package app.aurora;

/**
 * The alert thresholds a preset can set, in the order the presets screen lists them (its label,
 * format and colour arrays are indexed by ordinal). key is the name in stored preset JSON,
 * paramName the settings.php parameter and preference name, index the position in
 * AppPrefs.getOvationSettings(), source the alert group whose switch and unlock cover the value.
 * Ranges are in display units (speed in km/s, i.e. stored value + 300).
 */
public enum SettingKey {
    OVATION("ovation", 0, DataSource.LOCAL, 10, 90),
    KP("kp", 2, DataSource.KP, 1, 9),
    SPEED("speed", 3, DataSource.SOLAR, 300, 900),
    BZ("bz", 4, DataSource.SOLAR, 0, 30),
    DENSITY("density", 5, DataSource.SOLAR, 0, 50),
    BT("bt", 6, DataSource.SOLAR, 0, 30);

    /** Bz under its other call-site names: taken from the defaults, sent negated, never changed by a preset. */
    public static final SettingKey POWER = BZ;
    public static final SettingKey INVERTED = BZ;
    public static final SettingKey UNSUPPORTED = BZ;

    public final String key;
    public final String paramName;
    public final int index;
    public final DataSource source;
    public final int minValue;
    public final int maxValue;
    public final int min;
    public final int max;

    SettingKey(String key, int index, DataSource source, int minValue, int maxValue) {
        this.key = key;
        this.paramName = key;
        this.index = index;
        this.source = source;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.min = minValue;
        this.max = maxValue;
    }
}
