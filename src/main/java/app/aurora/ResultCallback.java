package app.aurora;

/**
 * Receives the result of an asynchronous load; the implementer casts it to the type its caller
 * delivers.
 */
public interface ResultCallback {
    void onResult(Object result);
}
