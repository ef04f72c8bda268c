/*
 * Enumerates message event kinds, each with the fixed integer code that getNumber reports for
 * numeric encoding.
 */
package messaging;

import encoding.NumberedEnum;

/**
 * Message event types.
 */
public enum MessageEvent implements NumberedEnum {
    UNKNOWN_EVENT(0),
    MESSAGE_DELIVERED(1),
    MESSAGE_OPEN(2);

    public final int code;

    MessageEvent(int code) {
        this.code = code;
    }

    @Override
    public final int getNumber() {
        return code;
    }
}
