package app.aurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welvabex.auroraalerts.HourlyHp60Panel;
import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dashboard tab as MainActivity opens it, fed the app's feed formats. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobTest {

    private static AuroraFragment openDashboard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The Aurora tab's first page.
        return activity.dashboard();
    }

    /** Delivers a body the way FetchAsyncTask does: feed parser, then the fragment's CallbackAdapter. */
    private static void deliver(AuroraFragment fragment, int type, String key, String body) {
        new CallbackAdapter(fragment.refreshGeneration, 1, fragment).onResult(type, NumberParser.parseFeedBody(key, body));
    }

    private static String text(AuroraFragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    @Test
    public void ovationAndKpFeedsShowAuroraChanceAndKp() {
        AuroraFragment fragment = openDashboard();
        deliver(fragment, 100, "ovation", "34.4;12\n");
        deliver(fragment, 200, "kp", "1.67;2.33\n2.33;3.67\n");

        assertEquals("34 %", text(fragment, R.id.textForecastKp));
        assertEquals("12 %", text(fragment, R.id.textCurrentKp));
        // The last line of kp.txt: now 2.33 → "Kp 2+", next 3.67 → "Kp 4-".
        assertEquals("Kp 2+", text(fragment, R.id.textNowKp));
        assertEquals("Kp 4-", text(fragment, R.id.textForecastKpValue));
    }

    @Test
    public void outOfRangeOvationCountsAsFailureAndLeavesTheViews() {
        AuroraFragment fragment = openDashboard();
        String before = text(fragment, R.id.textCurrentKp);
        int failures = fragment.failureCount;
        // Passes the feed's shape check but not the 0..100 range of validateFields(100, ...).
        fragment.onResult(100, "150;12");
        assertEquals(before, text(fragment, R.id.textCurrentKp));
        assertEquals(failures + 1, fragment.failureCount);
    }

    @Test
    public void hourlyPanelStaysLockedWithoutPro() {
        AuroraFragment fragment = openDashboard();
        HourlyForecastController controller = fragment.auroraController;
        controller.refresh(false);
        HourlyHp60Panel panel = controller.panel;
        assertFalse(controller.active);
        assertEquals(View.VISIBLE, panel.upgradePanel.getVisibility());
        assertEquals(View.GONE, panel.toggleGroup.getVisibility());
        assertSame(java.util.Collections.emptyList(), panel.chartView.points);
    }
}
