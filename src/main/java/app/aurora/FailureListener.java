/*
 * Callback taking an integer reason code and an error string.
 */
package app.aurora;

public interface FailureListener {
    void onResult(int reason, String err);
}
