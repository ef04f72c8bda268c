package app.aurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.welvabex.auroraalerts.AgainstStandIn;
import com.welvabex.auroraalerts.EnlilForecastActivity;
import com.welvabex.auroraalerts.GetProButton;
import com.welvabex.auroraalerts.ProPaywallActivity;
import com.welvabex.auroraalerts.R;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 3-day Kp charts and the 27-day outlook behind the unlock27/Pro lock; the forecast charts page. */
@RunWith(RobolectricTestRunner.class)
public class KpChartsJobTest extends AgainstStandIn {
    private MainScreen screen;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    // 2026-12-17T00:00Z
    private static final long DAY0 = 1797465600000L;

    private static String kp3Feed() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            String time = String.format("2026-12-%02dT%02d:00:00Z", 17 + i / 8, (i % 8) * 3);
            rows.append(i == 0 ? "" : ",").append("{\"time_utc\":\"").append(time).append("\",\"kp\":").append(i % 8 + 0.33).append('}');
        }
        return "{\"generated_at\":\"2026-12-16T23:30:00Z\",\"data\":[" + rows + "]}";
    }

    @Test
    public void kp3FeedBecomesThreeDaysOfEightRowsWithReversedAxisLabels() {
        KpForecast forecast = KpForecast.parse(kp3Feed());
        List<ImmutableListHolder> days = forecast.splitIntoDays(DAY0 + 3600000L, UTC);

        assertEquals(3, days.size());
        assertEquals(Long.valueOf(DAY0 - 1800000L), forecast.generatedAt);
        ImmutableListHolder day2 = days.get(1);
        assertEquals(8, day2.items.size());
        TimeRange last = (TimeRange) day2.items.get(7);
        assertEquals(Integer.valueOf(7), last.tag);
        assertEquals("21-00h", last.format(UTC));
        // Bars are drawn bottom-up, so axis position 0 shows the day's last range.
        assertEquals("21-00h", new ChartAdapter(8, day2, UTC).getFormattedValue(0f, null));
        assertEquals("00-03h", new ChartAdapter(8, day2, UTC).getFormattedValue(7f, null));
    }

    @Test
    public void kpRowsAreRankedAndOutOfRangeValuesDropped() {
        // Same slot twice: the row whose kp parses wins over the kp_text-only one; kp 9.5 is out of range.
        KpForecast forecast = KpForecast.parse("{\"data\":["
                + "{\"time_utc\":\"2026-12-17T03:00:00Z\",\"kp_text\":\"2\"},"
                + "{\"time_utc\":\"2026-12-17T03:00:00+00:00\",\"kp\":\"4.5\"},"
                + "{\"time_utc\":\"2026-12-17T06:00:00Z\",\"kp\":9.5}]}");
        List<KpEntry> rows = forecast.intervals;
        assertEquals(2, rows.size());
        assertEquals(Integer.valueOf(5), rows.get(0).value);
        assertNull(rows.get(1).value);
        assertNull(forecast.generatedAt);
        assertThrows(IllegalArgumentException.class,
                () -> KpForecast.parse("{\"data\":[{\"time_utc\":\"17 Dec 2026\",\"kp\":3}]}"));
    }

    @Test
    public void swipeToThe3DayPageShowsTheLockedOutlookAndGetProOpensThePaywall() throws Exception {
        screen = MainScreen.start();
        screen.takeLocationPrompt();
        screen.tapNextPageTitle();
        assertEquals(1, screen.activity.pager.getCurrentItem());
        KpForecastFragment page = page(KpForecastFragment.class);
        View view = page.requireView();
        assertTrue(view.isShown());

        // A non-Pro user sees the lock; the 27-day outlook still loads behind it, one bar a day.
        assertEquals(View.VISIBLE, view.findViewById(R.id.locked_view).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.locked_chart).getVisibility());
        HorizontalBarChart outlook = view.findViewById(R.id.locked_chart);
        MainScreen.idleFor(20, () -> outlook.getData() != null && page.kpLabels[26] != null);
        assertEquals(27, outlook.getData().getDataSetCount());

        findGetPro((ViewGroup) view.findViewById(R.id.locked_view)).performClick();
        Intent next = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(ProPaywallActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("long_forecast", next.getStringExtra("paywall_source"));
        assertEquals("27_day_forecast", next.getStringExtra("paywall_entry"));
        // A second tap before the page resumes again opens no second paywall.
        findGetPro((ViewGroup) view.findViewById(R.id.locked_view)).performClick();
        assertNull(shadowOf(screen.activity).getNextStartedActivity());
    }

    @Test
    public void chartsPageShowsTheStandInImagesAndOpensTheEnlilPlayer() throws Exception {
        screen = MainScreen.start();
        screen.takeLocationPrompt();
        screen.tapNextPageTitle();
        screen.tapNextPageTitle();
        assertEquals(2, screen.activity.pager.getCurrentItem());
        View view = page(ForecastChartsFragment.class).requireView();
        assertTrue(view.isShown());

        ImageView[] images = {view.findViewById(R.id.northern_image), view.findViewById(R.id.ace_image),
                view.findViewById(R.id.k_index_image), view.findViewById(R.id.f107_image)};
        String loaded = screen.activity.getString(R.string.chart_loaded_content_description);
        MainScreen.idleFor(20, () -> {
            for (ImageView image : images) if (!loaded.contentEquals(image.getContentDescription() + "")) return false;
            return true;
        });
        for (ImageView image : images) assertEquals(loaded, image.getContentDescription());

        assertTrue(view.findViewById(R.id.enlil_zoom_button).performClick());
        Intent player = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(EnlilForecastActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("charts", player.getStringExtra("source"));
        // The player decodes the stand-in's WSA-Enlil frames.
        EnlilForecastActivity playerScreen = Robolectric.buildActivity(EnlilForecastActivity.class, player).setup().get();
        ForecastState enlil = playerScreen.viewModel.playerState;
        MainScreen.idleFor(20, () -> enlil.frame != null || enlil.failed);
        assertNotNull(enlil.frame);
        // The frame slider has a handle to drag.
        assertNotNull(((SeekBar) playerScreen.findViewById(R.id.enlil_seekbar)).getThumb());
    }

    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : screen.activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError("no " + type.getSimpleName() + " page");
    }

    private static View findGetPro(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof GetProButton) return child;
            if (child instanceof ViewGroup && findGetPro((ViewGroup) child) != null) return findGetPro((ViewGroup) child);
        }
        return null;
    }
}
