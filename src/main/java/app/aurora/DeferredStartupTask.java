/*
 * Runs one of three startup actions on a given context, chosen by the id. 0 opens the paywall
 * tagged "push_status", 1 hands off to FcmRegistrar.runOnMainLooper, 2 registers for push using
 * the stored token or fetches one first. Any other id does nothing.
 */
package app.aurora;

import android.content.Context;



public final class DeferredStartupTask implements Runnable {
    public final int taskId;
    public final Context ctx;

    public DeferredStartupTask(Context c, int id) {
        this.taskId = id;
        this.ctx = c;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                Context c = this.ctx;
                c.startActivity(PaywallTracking.intentFor(c, "push_status", "push_status"));
                return;
            case 1:
                FcmRegistrar.runOnMainLooper(this.ctx);
                return;
            case 2:
                Context c2 = this.ctx;
                // Called only for its side effect before the static token read below; the returned
                // instance is discarded.
                AppPrefs.getInstance(c2);
                // A valid stored token goes straight to registration with the application context;
                // otherwise a new token is fetched first.
                if (FcmRegistrar.isValidToken(AppPrefs.getTagToken())) {
                    FcmRegistrar.requestRegistration(c2.getApplicationContext(), null);
                    return;
                } else {
                    FcmRegistrar.fetchFcmToken(c2, null);
                    return;
                }
        }
    }
}
