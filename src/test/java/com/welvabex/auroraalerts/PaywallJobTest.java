package com.welvabex.auroraalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.aurora.AuroraWidgetHelper;
import app.aurora.BillingManager;
import app.aurora.EntitlementReader;
import app.aurora.PaywallTracking;
import app.aurora.PurchaseState;
import app.aurora.ScheduleUtils;
import app.rating.BillingVerifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Buying Pro is the licence. With Play Billing unpaid, the paywall offers plans but Pro stays off. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApp.class)
public class PaywallJobTest extends AgainstStandIn {

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void paywallShowsPlansAndARestoreWithoutPurchasesLeavesProOff() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Unknown sources fall back to "other"; listed ones pass through.
        Intent intent = PaywallTracking.intentFor(app, "nowhere", "subscription");
        assertEquals("other", intent.getStringExtra("paywall_source"));
        assertEquals("subscription", intent.getStringExtra("paywall_entry"));

        ProPaywallActivity activity = Robolectric.buildActivity(ProPaywallActivity.class, intent).setup().get();
        BillingManager billing = activity.purchase;
        idleUntil(() -> billing.initialized && !billing.loading);
        for (int id : new int[] {R.id.pro_plan_month, R.id.pro_plan_6_months, R.id.pro_plan_lifetime}) {
            assertNotNull(activity.findViewById(id));
        }
        // Play offers nothing to buy here, so the buy button stays off and the status says so.
        assertFalse(activity.findViewById(R.id.primary_button).isEnabled());
        assertEquals(activity.getString(R.string.purchase_no_options),
                ((TextView) activity.findViewById(R.id.status_text)).getText().toString());

        assertNotNull(billing.restorePurchases());
        idleUntil(() -> billing.state == PurchaseState.SUCCESS || billing.state == PurchaseState.ERROR);
        assertEquals(PurchaseState.SUCCESS, billing.state);
        assertFalse(billing.pro);
        assertFalse(new EntitlementReader(activity, 0).getEntitlement().enabled);
        assertFalse(AuroraWidgetHelper.hasAllUnlocked(activity));
    }

    /** Taps each footer link: its label says what it does (restore, terms page, privacy page). */
    private static void footerLinksDoWhatTheySay(ProPaywallActivity activity, int termsId, int privacyId) throws Exception {
        BillingManager billing = activity.purchase;
        idleUntil(() -> billing.initialized && !billing.loading);
        View restore = activity.findViewById(R.id.restore_button);
        View terms = activity.findViewById(termsId);
        View privacy = activity.findViewById(privacyId);
        assertEquals("Restore purchases", ((TextView) restore).getText().toString());
        assertEquals("Terms of service", ((TextView) terms).getText().toString());
        assertEquals("Privacy policy", ((TextView) privacy).getText().toString());

        AsUser.tap(terms);
        assertEquals(Uri.parse("https://app-vendor.example/terms/"), shadowOf(activity).getNextStartedActivity().getData());
        AsUser.tap(privacy);
        assertEquals(Uri.parse("https://app-vendor.example/privacy-policy/"), shadowOf(activity).getNextStartedActivity().getData());
        AsUser.tap(restore);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertNotNull(activity.viewModel.key);
    }

    @Test
    public void footerLinksDoWhatTheySay() throws Exception {
        Intent intent = PaywallTracking.intentFor(RuntimeEnvironment.getApplication(), "settings", "subscription");
        ProPaywallActivity activity = Robolectric.buildActivity(ProPaywallActivity.class, intent).setup().get();
        footerLinksDoWhatTheySay(activity, R.id.terms_button, R.id.privacy_button);
    }

    @Test
    public void footerLinksOfTheOutlookLayoutDoWhatTheySay() throws Exception {
        // The config feed picked layout 3: the paywall waits for the 27-day outlook, then shows PaywallView.
        ScheduleUtils.state = 3;
        Intent intent = PaywallTracking.intentFor(RuntimeEnvironment.getApplication(), "settings", "subscription");
        ProPaywallActivity activity = Robolectric.buildActivity(ProPaywallActivity.class, intent).setup().get();
        assertTrue(AsUser.waitFor(() -> activity.planSelector != null));
        footerLinksDoWhatTheySay(activity, R.id.paywallTermsOfService, R.id.paywallPrivacyPolicy);
    }

    @Test
    public void absentOrTamperedSnapshotIsNotPro() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        EntitlementReader store = new EntitlementReader(app, 0);
        assertFalse(store.getEntitlement().enabled);
        assertEquals(Long.MAX_VALUE, store.getEntitlement().timestamp);
        assertFalse(store.hasActiveSubscription());

        // A state file that was not written by this installation's key reads as no entitlement.
        File file = new File(app.getNoBackupFilesDir(), "pro-installation.bin");
        byte[] forged = new byte[64];
        forged[0] = 1;
        Files.write(file.toPath(), forged);
        assertFalse(store.getEntitlement().enabled);
        assertEquals(0, store.getActiveFeatures().size());
    }

    @Test
    public void serverAnswersThatAreNotSnapshotsAreRefused() {
        assertThrows(IOException.class, () -> BillingVerifier.checkResponse(new JSONObject().put("error", "invalid_purchase")));
        assertThrows(IOException.class, () -> BillingVerifier.verify(new JSONObject()
                .put("server_time", "2026-01-01T00:00:00Z").put("legacy_features", new org.json.JSONArray())
                .put("pro", new JSONObject().put("active", true))));
        // Saving refuses a snapshot that fails the check before the store is touched.
        EntitlementReader store = new EntitlementReader(RuntimeEnvironment.getApplication(), 0);
        assertThrows(IOException.class, () -> store.saveSnapshot(new JSONObject().put("pro", new JSONObject())));
    }
}
