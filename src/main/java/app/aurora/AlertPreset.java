package app.aurora;

/**
 * The alert presets of the presets screen, in card order (ids balanced, strong, hunter). Each sets
 * the ovation probability, solar-wind speed (km/s), density and Bt thresholds; Kp follows from the
 * location's magnetic latitude, moved by kpOffset. key is the stored name, color the card colour.
 */
public enum AlertPreset {
    BALANCED("balanced", 0xFF4FC3F7, 30, 500, 10, 10, 0),
    STRONG("strong", 0xFFFF7043, 50, 600, 15, 15, 1),
    HUNTER("hunter", 0xFF66BB6A, 15, 400, 5, 5, -1);

    public final String key;
    public final int color;
    public final int ovation;
    public final int speed;
    public final int density;
    public final int bt;
    public final int kpOffset;

    AlertPreset(String key, int color, int ovation, int speed, int density, int bt, int kpOffset) {
        this.key = key;
        this.color = color;
        this.ovation = ovation;
        this.speed = speed;
        this.density = density;
        this.bt = bt;
        this.kpOffset = kpOffset;
    }
}
