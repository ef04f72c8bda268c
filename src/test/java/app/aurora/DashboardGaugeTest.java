package app.aurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The solar-wind gauges as the started dashboard lays them out in its tile grid. */
@RunWith(RobolectricTestRunner.class)
public class DashboardGaugeTest {

    @Test
    public void gaugesAreSquareInTheGridWhoseRowsLeaveTheHeightOpen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View speed = activity.findViewById(R.id.speedGauge);
        assertTrue(speed.getWidth() > 0);
        assertEquals(speed.getWidth(), speed.getHeight());
    }
}
