package com.welvabex.auroraalerts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharedPrefManagerTest {

    @Test
    public void savedLocationsComeBackInTheirStoredOrder() {
        SharedPrefManager prefs = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());
        assertArrayEquals(new String[] {"0", "0", "gps location"}, prefs.getLocations()[0]);
        prefs.saveLocations(new String[][] {{"0", "0", "gps location"}, {"69.65", "18.96", "Tromso"}});
        String[][] back = prefs.getLocations();
        assertEquals(2, back.length);
        assertArrayEquals(new String[] {"69.65", "18.96", "Tromso"}, back[1]);
    }
}
