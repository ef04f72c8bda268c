/*
 * Checked I/O failure for a billing request; the message embeds the numeric code, and detail is
 * kept separately.
 */
package app.aurora;

import java.io.IOException;

public final class BillingRequestException extends IOException {

    public final int code;

    public final String detail;

    public BillingRequestException(int code, String detail) {
        super("Billing request failed (" + code + ")");
        this.code = code;
        this.detail = detail;
    }
}
