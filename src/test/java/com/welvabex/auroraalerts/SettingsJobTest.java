package com.welvabex.auroraalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.aurora.AppPrefs;
import app.aurora.AuroraFragment;
import app.aurora.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Settings tab as a user reaches it from the start: the solar-wind source, mirrors and the version row. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApp.class)
public class SettingsJobTest extends AgainstStandIn {

    private static SettingsFragment openSettings(MainActivity main) {
        AsUser.tap(main.bottomNav.findViewById(R.id.tab_settings));
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container_main);
    }

    @Test
    public void choosingAceMakesTheDashboardReadTheAceFeed() throws Exception {
        MainActivity main = AsUser.launch();
        SettingsFragment settings = openSettings(main);
        AsUser.tap(settings.requireView().findViewById(R.id.settings_satellite_ace));
        assertEquals("ACE", AppPrefs.getSolarWindSource());

        AsUser.tap(main.bottomNav.findViewById(R.id.tab_aurora));
        AuroraFragment dashboard = main.dashboard();
        // The saved sample of the first fetch shows until the refresh answers from the ACE feed.
        assertTrue(AsUser.waitFor(() -> dashboard.cachedSolarWind != null && "ACE".equals(dashboard.cachedSolarWind.label)));
        assertEquals("Source: ACE", ((TextView) dashboard.requireView().findViewById(R.id.solarWindSource)).getText().toString());
    }

    @Test
    public void choosingMirrorSourcesIsStoredOn() {
        SettingsFragment settings = openSettings(AsUser.launch());
        AsUser.tap(settings.requireView().findViewById(R.id.settings_prefer_mirror_yes));
        assertTrue(AppPrefs.getPrefs().getBoolean("prefer_mirror_sources", false));
    }

    @Test
    public void seventhTapOnTheVersionRowShowsBillingDiagnostics() throws Exception {
        MainActivity main = AsUser.launch();
        SettingsFragment settings = openSettings(main);
        for (int i = 0; i < 7; i++) {
            AsUser.tap(settings.requireView().findViewById(R.id.settings_privacy_consent_change));
        }
        DialogFragment diagnostics = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("purchase-diagnostics");
        Dialog dialog = diagnostics.getDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.info_dialog_message);
        // The loading line gives way to the diagnostics the billing checks gather.
        String loading = main.getString(R.string.messages_loading);
        assertTrue(AsUser.waitFor(() -> !message.getText().toString().equals(loading)));
        assertTrue(message.getText().toString().startsWith("Purchase diagnostics"));
    }
}
