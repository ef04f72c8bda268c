package app.aurora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.SeekBar;

import com.welvabex.auroraalerts.AgainstStandIn;
import com.welvabex.auroraalerts.MainActivity;
import com.welvabex.auroraalerts.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text size: a step on the Settings tab's text-size bar recreates the main screen at the larger font scale. */
@RunWith(RobolectricTestRunner.class)
public class TextSizeJobTest extends AgainstStandIn {
    private MainScreen screen;

    @Test
    public void aTextSizeStepRecreatesTheMainScreenLarger() throws Exception {
        screen = MainScreen.start();
        screen.takeLocationPrompt();
        float before = screen.activity.getResources().getConfiguration().fontScale;
        assertTrue(screen.activity.bottomNav.findViewById(R.id.tab_settings).performClick());
        MainScreen.idleFor(5, () -> screen.activity.findViewById(R.id.text_scale_seekbar) != null);

        SeekBar textSize = screen.activity.findViewById(R.id.text_scale_seekbar);
        textSize.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        MainScreen.idleFor(5, () -> MainActivity.getInstance() != screen.activity);

        assertEquals(110, AppPrefs.getPrefs().getInt("app_text_percent", 100));
        MainActivity recreated = MainActivity.getInstance();
        assertNotSame(screen.activity, recreated);
        assertEquals(before * 1.1f, recreated.getResources().getConfiguration().fontScale, 0.001f);
        // Still on the Settings tab.
        assertTrue(recreated.getSupportFragmentManager().findFragmentById(R.id.container_main) instanceof SettingsFragment);
    }
}
