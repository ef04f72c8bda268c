package app.aurora;

import java.util.ArrayList;

/**
 * Outcome of one restore: the Play query's response code, how many restorable purchases there
 * were, how many the server restored, and each one that failed.
 */
public final class PurchaseResult {
    public int code;
    public final ArrayList<FailureResult> failures = new ArrayList<>();
    public int total;
    public int restored;
}
