package app.aurora;

/// A message paired with the exception that caused it.
public final class FailureResult {
    public final String message;
    public final Exception cause;

    /**
     * Both fields are stored as passed, and neither is checked for null.
     */
    public FailureResult(String message, Exception cause) {
        this.message = message;
        this.cause = cause;
    }
}
