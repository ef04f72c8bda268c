/*
 * Runs one of several small actions, chosen by the variant number fixed at construction. Only
 * variant 3 makes a call with an effect: it asks FcmRegistrar to request registration with the
 * application context and null. Every other variant, including any unlisted number, only reads a
 * static field and returns.
 */
package app.aurora;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class DispatchTask implements Runnable {
    public final int variant;

    public DispatchTask(int i) {
        this.variant = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The bare static reads below only make sure the owning class is loaded.
        switch (this.variant) {
            case 0:
                break;
            case 1:
                int marker = ReviewBannerView.UNSET;
                break;
            case 2:
                RequestManager instance = RequestManager.instance;
                break;
            case 3:
                // AppPrefs.appContext must already be set here, or getApplicationContext() below
                // throws a NullPointerException out of run().
                Context appContext = AppPrefs.appContext;
                boolean loaded = FcmRegistrar.registrationPending;
                FcmRegistrar.requestRegistration(appContext.getApplicationContext(), null);
                break;
            default:
                Class<?> receiverMarker = AlarmManagerSchedulerBroadcastReceiver.class;
                break;
        }
    }

    private void doNothing() {
    }
}
