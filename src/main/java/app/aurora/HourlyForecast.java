package app.aurora;

/**
 * Rows of the hourly weather forecast of the shown location; the dashboard clears all 100 rows
 * before it parses a new weather response.
 */
public final class HourlyForecast {
    public static final String[] rows = new String[100];
}
