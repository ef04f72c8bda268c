/*
 * Enumerates message kinds, each with the fixed integer code that getNumber reports for numeric
 * encoding.
 */
package messaging;

import encoding.NumberedEnum;

/**
 * Message types.
 */
public enum MessageType implements NumberedEnum {
    UNKNOWN(0),
    DATA_MESSAGE(1),
    TOPIC(2),
    DISPLAY_NOTIFICATION(3);

    public final int code;

    MessageType(int code) {
        this.code = code;
    }

    @Override
    public final int getNumber() {
        return code;
    }
}
