package app.aurora;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import app.compat.LocaleDelegate;
import app.compat.LocaleLists;
import app.compat.LocaleManagerCalls;
import app.locale.LocaleStorage;
import app.profile.InlineExecutor;
import app.profile.ProfileWriter;
import app.util.AppLocales;
import app.util.LocaleListWrapper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs one deferred startup job chosen by taskId. Every case returns, so no case falls through
 * into the next.
 */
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
                SettingsStore.getInstance(c2);
                // If the stored tag token passes the check, registration is requested directly.
                // Otherwise a token is fetched first.
                if (FcmRegistrar.isValidToken(SettingsStore.getTagToken())) {
                    FcmRegistrar.requestRegistration(c2.getApplicationContext(), null);
                    return;
                } else {
                    FcmRegistrar.fetchFcmToken(c2, null);
                    return;
                }
            case 3:
                // On API 33+, hands the stored app locales to the system once, then enables the holder service.
                int api = Build.VERSION.SDK_INT;
                if (api >= 33) {
                    Context ctx = this.ctx;
                    ComponentName holderName = new ComponentName(ctx,
                            "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // The holder service's enabled state (1) also marks the hand-over as done, so
                    // once it is enabled this block never runs again.
                    if (ctx.getPackageManager().getComponentEnabledSetting(holderName) != 1) {
                        AppLocales ctz;
                        if (api >= 33) {
                            Object localeManager = LocaleDelegate.localeManager();
                            if (localeManager != null) {
                                LocaleList appLocales = LocaleManagerCalls.getApplicationLocales(localeManager);
                                ctz = new AppLocales(new LocaleListWrapper(appLocales));
                            } else {
                                ctz = AppLocales.EMPTY;
                            }
                        } else {
                            ctz = LocaleDelegate.requestedLocales;
                            if (ctz == null) {
                                ctz = AppLocales.EMPTY;
                            }
                        }
                        // Stored locales are written only when the system has none for the app, so
                        // a choice already made on the system side is kept.
                        if (ctz.locales.isEmpty()) {
                            Context ctx2 = this.ctx;
                            String ctg = LocaleStorage.readLocales(ctx2);
                            Object systemService = ctx2.getSystemService("locale");
                            if (systemService != null) {
                                LocaleManagerCalls.setApplicationLocales(systemService, LocaleLists.forLanguageTags(ctg));
                            }
                        }
                        Context ctx3 = this.ctx;
                        // The service is enabled only after the locale write, so if that write
                        // throws, the next start tries again.
                        ctx3.getPackageManager().setComponentEnabledSetting(holderName, 1, 1);
                    }
                }
                // Set on every API level, including below 33 where nothing is handed over.
                LocaleDelegate.localesSynced = true;
                return;
            case 4:
                LocaleDelegate.syncLocales(this.ctx);
                return;
            case 5:
                // A pool with core size 0 and keep-alive 0 runs task 6 on one background thread,
                // and that thread ends once it is idle.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new DeferredStartupTask(this.ctx, 6));
                return;
            default:
                // Reached for id 6, which case 5 queues, and also for any unknown id.
                InlineExecutor uvp = new InlineExecutor(0);
                ProfileWriter.writeProfile(this.ctx, uvp, ProfileWriter.NO_DIAGNOSTICS, false);
                return;
        }
    }
}
