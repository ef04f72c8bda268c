// Stand-in for Play Integrity (com.google.android.play:integrity >= 1.2, Standard API), which is not served
// here. Only the members the app calls. It always refuses: every request fails, no token is given.
package com.google.android.play.core.integrity;

import android.content.Context;

public final class IntegrityManagerFactory {
    private IntegrityManagerFactory() {
    }

    public static StandardIntegrityManager createStandard(Context context) {
        return new StandardIntegrityManager();
    }
}
