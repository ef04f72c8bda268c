/*
 * Runs one of four billing actions on a BillingManager, chosen by the kind code given at
 * construction. The same class therefore serves as a posted timeout, a status refresh, a settings
 * sync or a pro-access cache update.
 */
package app.aurora;

import android.os.SystemClock;

import java.io.IOException;

public final class BillingRunnable implements Runnable {
    static final int TIMEOUT         = 0;
    static final int REFRESH_STATUS  = 1;
    static final int SYNC_PREMIUM    = 2;
    static final int CACHE_PRO       = 3;

    public final int kind;
    public final BillingManager billing;

    public BillingRunnable(BillingManager billing, int kind) {
        this.kind    = kind;
        this.billing = billing;
    }

    @Override
    public void run() {
        switch(kind) {
            case TIMEOUT: {
                BillingManager ref = this.billing;
                ref.completePending(new IOException("Billing connection timed out"));
                break;
            }
            case REFRESH_STATUS: {
                this.billing.refreshStatus();
                break;
            }
            case SYNC_PREMIUM: {
                SettingsSync.fetchSettings(this.billing.context, null);
                break;
            }
            // Any kind other than 0, 1 or 2 lands here, not only CACHE_PRO.
            default: {
                BillingManager mgr = this.billing;
                android.content.SharedPreferences sp = AppPrefs.getInstance(mgr.context)
                                      .getPrefs();
                // elapsedRealtimeNanos is monotonic, so within one boot each run stores a new
                // revision value; apply writes it asynchronously.
                sp.edit().putLong(
                        "pro_access_revision",
                        SystemClock.elapsedRealtimeNanos()).apply();
                mgr.notifyStateChanged();
                mgr.lastRefreshTime = 0L;
                mgr.refreshStatus();
                break;
            }
        }
    }
}
