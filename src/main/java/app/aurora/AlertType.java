/*
 * Lists the four alert kinds as enum constants, in this order.
 */
package app.aurora;

public enum AlertType {
    LOCAL_WELVABEX,
    KP_ALERTS,
    SOLAR_WIND_ALERTS,
    FORECAST_27_DAYS;
}
