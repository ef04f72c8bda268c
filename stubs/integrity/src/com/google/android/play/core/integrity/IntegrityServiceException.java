// Stand-in for Play Integrity (com.google.android.play:integrity >= 1.2, Standard API), which is not served
// here. Only the members the app calls. It always refuses: every request fails, no token is given.
package com.google.android.play.core.integrity;

public class IntegrityServiceException extends RuntimeException {
    /** Integrity API is not available on this device (Play Store or services missing). */
    public static final int API_NOT_AVAILABLE = -1;

    private final int errorCode;

    public IntegrityServiceException(int errorCode, String message) {
        super("Integrity API error (" + errorCode + "): " + message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
