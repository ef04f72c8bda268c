/*
 * Enumerates client platforms, each with the fixed integer code that getNumber reports for numeric
 * encoding.
 */
package messaging;

import encoding.NumberedEnum;

/**
 * Platform types.
 */
public enum PlatformType implements NumberedEnum {
    UNKNOWN_OS(0),
    ANDROID(1),
    IOS(2),
    WEB(3);

    public final int code;

    PlatformType(int code) {
        this.code = code;
    }

    @Override
    public final int getNumber() {
        return code;
    }
}
