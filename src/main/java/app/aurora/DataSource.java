/*
 * Enumerates three data origins: LOCAL, KP and SOLAR.
 */
package app.aurora;

public enum DataSource {
    LOCAL,
    KP,
    SOLAR;

    DataSource() {
    }
}
