package app.aurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welvabex.auroraalerts.AsUser;
import com.welvabex.auroraalerts.AuroraWidgetJob;
import com.welvabex.auroraalerts.AuroraNightWidgetProvider;
import com.welvabex.auroraalerts.AuroraWidgetProvider;
import com.welvabex.auroraalerts.NewProcessApp;
import com.welvabex.auroraalerts.R;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import standin.StandInServer;

/** Home-screen widgets: the refresh job, a placed widget drawn from its cache, and the licence checks. */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewProcessApp.class)
public class WidgetsJobTest {
    private static final String PLACE = "69.6492,18.9553";

    /** Places widget id of the provider on a home screen and saves it, as the configure screen does, for a fixed place. */
    private static ShadowAppWidgetManager placeWidget(Context context, Class<?> providerClass, int id) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName(context, providerClass);
        widgets.addBoundWidget(id, provider);
        SettingsUtils.saveWidgetSettings(context, id, "fixed", new String[]{"69.6492", "18.9553", "Tromsø"}, false);
        return widgets;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void refreshJobStoresFetchedKpAndOvationForTheWidgetPlace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        placeWidget(context, AuroraWidgetProvider.class, 7);
        // kp.txt and ovation.php are served; the met.no cloud feed is not (404), which only marks the place stale.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/forecast.example/kp.txt") ? "1.67;2.33\n2.33;3.67\n".getBytes(StandardCharsets.UTF_8)
                    : path.equals("/forecast.example/ovation.php") ? "34.4;12\n".getBytes(StandardCharsets.UTF_8) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("aurora.standin", "http://localhost:" + server.getAddress().getPort());
        try {
            AuroraWidgetJob job = Robolectric.buildService(AuroraWidgetJob.class).create().get();
            boolean[] needsRetry = {true};
            new app.alerts.task.BackgroundTask(3, job, needsRetry, new TaskState()).run();

            assertFalse(needsRetry[0]);
            assertEquals(2.33, SettingsUtils.loadKpCache(context).kp, 1e-9);
            ForecastData place = SettingsUtils.loadCache(context, PLACE);
            assertEquals(34, place.horizon);
            assertEquals(12, place.overhead);
            assertTrue(place.failed);
        } finally {
            System.clearProperty("aurora.standin");
            server.stop(0);
        }
    }

    @Test
    public void nightWidgetShowsTheStandInsCloudCover() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = placeWidget(context, AuroraNightWidgetProvider.class, 8);
        StandInServer server = AsUser.standIn();
        try {
            AuroraWidgetJob job = Robolectric.buildService(AuroraWidgetJob.class).create().get();
            new app.alerts.task.BackgroundTask(3, job, new boolean[]{true}, new TaskState()).run();
        } finally {
            AsUser.stop(server);
        }

        View view = widgets.getViewFor(8);
        ViewGroup cells = view.findViewById(R.id.widget_cells);
        assertTrue(cells.getChildCount() > 0);
        // The saved met.no cloud rows and the 3-hourly Kp rows read back: every cell of tonight has Kp, and every
        // cell not yet over has clouds (an interval that has ended, shown dimmed, has no forecast rows left).
        for (int i = 0; i < cells.getChildCount(); i++) {
            boolean over = cells.getChildAt(i).findViewById(R.id.widget_cell_root).getAlpha() < 1f;
            assertTrue(over || text(cells.getChildAt(i), R.id.widget_cell_clouds).matches("\\d+%"));
            assertTrue(text(cells.getChildAt(i), R.id.widget_cell_kp).matches("Kp \\d.*"));
        }
        assertFalse(context.getString(R.string.widget_no_clouds).equals(text(view, R.id.w_footer_text)));
    }

    @Test
    public void placedWidgetShowsCachedForecastOfItsFixedPlace() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = placeWidget(context, AuroraWidgetProvider.class, 7);
        ForecastData cached = new ForecastData();
        cached.overhead = 12;
        cached.horizon = 42;
        cached.clouds = 30;
        cached.kp = 4.33;
        cached.probabilityAt = cached.kpAt = cached.cloudsAt = System.currentTimeMillis();
        SettingsUtils.mergeCache(context, PLACE, cached);

        AuroraWidgetHelper.updateWidget(7, context, null);

        View view = widgets.getViewFor(7);
        assertEquals("Tromsø", text(view, R.id.w_unit));
        assertEquals("42%", text(view, R.id.widget_main_value));
        assertEquals("12%", text(view, R.id.widget_overhead_value));
        assertEquals("Kp 4+", text(view, R.id.widget_kp_value));
        // Fresh and complete data: no status line.
        assertEquals(View.GONE, view.findViewById(R.id.w_footer_text).getVisibility());
    }

    @Test
    public void productUnlocksOnlyWithLegacyFlagOrEntitlement() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(AuroraWidgetHelper.isProductUnlocked(context, "com.example.app.kp"));
        assertEquals("0", AuroraWidgetHelper.unlockStatus(context, "com.example.auroraalerts.unlock27"));
        // The old version's local purchase flag ("1" in FCMSharedPref) still unlocks, under either product name.
        context.getSharedPreferences("FCMSharedPref", 0).edit().putString("com.example.auroraalerts.kp", "1").commit();
        assertTrue(AuroraWidgetHelper.isProductUnlocked(context, "com.example.app.kp"));
        assertFalse(AuroraWidgetHelper.isProductUnlocked(context, "com.example.auroraalerts.solar"));
        assertFalse(AuroraWidgetHelper.hasAllUnlocked(context));
    }
}
