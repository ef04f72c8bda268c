package app.aurora;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One in-flight fetch that several callers share (kind 0: RequestManager's Enlil fetch; also the
 * pending receipt check of BackgroundTask.kt). pending holds the network requests to cancel (kind 0) or
 * the keys still waiting (other kinds); waiters maps each caller's key to its callback; done and
 * callbacks finish a receipt check; cancelled stops new network work.
 */
public final class ReceiptRequest {
    public final int kind;
    public boolean cancelled;
    public boolean done;
    public final Object pending;
    public final Object waiters = new LinkedHashMap();
    public final Object callbacks = new ArrayList();

    public ReceiptRequest(int kind) {
        this.kind = kind;
        this.pending = kind == 0 ? new ArrayList() : new LinkedHashMap();
    }
}
