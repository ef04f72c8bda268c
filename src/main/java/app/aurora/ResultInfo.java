/*
 * Immutable pair of an integer code and a message string.
 */
package app.aurora;

public final class ResultInfo {
    public final String message;
    public final int code;

    public ResultInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
