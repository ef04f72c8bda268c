/*
 * IOException carrying the integer code of a failed billing query under a fixed message.
 */
package app.aurora;

import java.io.IOException;

public final class BillingQueryException extends IOException {
    public final int code;

    public BillingQueryException(int code) {
        super("Billing query failed");
        this.code = code;
    }
}
