package com.welvabex.auroraalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.aurora.ReviewBannerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The forecast images' banner for a non-Pro user: its upsell variant offers Pro and opens the paywall. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApp.class, qualifiers = "w411dp-h891dp-xxhdpi")
public class EnlilBannerJobTest extends AgainstStandIn {

    @Test
    public void upsellBannerOffersProAndItsTapOpensThePaywall() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // This installation drew group A of the banner experiment, the upsell variant.
        Files.write(new File(app.getNoBackupFilesDir(), "enlil_banner_experiment_v1").toPath(), new byte[] {'A'});
        EnlilForecastActivity activity = Robolectric.buildActivity(EnlilForecastActivity.class).setup().windowFocusChanged(true).get();
        AsUser.show(activity);
        ReviewBannerView banner = activity.findViewById(R.id.review_tip_card);
        assertTrue(AsUser.waitFor(() -> banner.getVisibility() == View.VISIBLE));
        assertEquals("Go Pro", ((TextView) banner.findViewById(R.id.enlil_banner_action)).getText().toString());
        assertEquals("Unlock every alert and forecast with Pro. Go Pro", banner.getContentDescription().toString());

        AsUser.tap(banner);
        assertTrue(AsUser.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent paywall = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProPaywallActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals("enlil_banner", paywall.getStringExtra("paywall_entry"));
    }
}
