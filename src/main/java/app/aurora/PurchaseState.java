/*
 * Ten purchase states, READY first and SUCCESS last.
 */
package app.aurora;

public enum PurchaseState {
    READY,
    PREPARING,
    PREPARED,
    PURCHASING,
    VERIFYING,
    RESTORING,
    PENDING,
    CANCELLED,
    ERROR,
    SUCCESS
}
