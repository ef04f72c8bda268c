/*
 * Enumerates four send states: idle, in progress, sent and failed.
 */
package app.aurora;

public enum SendStatus {
    IDLE,
    SENDING,
    SENT,
    ERROR
}
