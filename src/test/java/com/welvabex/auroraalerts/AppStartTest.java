package com.welvabex.auroraalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.aurora.AuroraFragment;
import app.config.AppConfig;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application from the manifest, the launcher splash, then MainActivity on its dashboard tab. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherLeadsToMainActivityOnTheDashboard() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AuroraAlerts);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The Aurora tab shows its pager, the dashboard first.
        assertEquals(0, main.pager.getCurrentItem());
        assertTrue(main.dashboard() instanceof AuroraFragment);
        assertTrue(main.dashboard().getView().isShown());
        assertEquals(R.id.tab_aurora, main.bottomNav.getSelectedItemId());
    }

    @Test
    public void updatePromptNeedsANewerReleaseInTheConfigFeed() throws Exception {
        // The config feed names the newest release; only a strictly newer one than 3.4 counts.
        AppConfig release = AppConfig.parse("{\"android\":{\"stat\":1,\"version\":\"3.10\"}}");
        assertTrue(AppConfig.compareVersions(release.version, "3.4") > 0);
        assertEquals(0, AppConfig.compareVersions("3.4.0", "3.4"));
        assertEquals(null, AppConfig.parse("{\"android\":{\"stat\":1}}"));
    }
}
