/*
 * Checks under Robolectric that Screen.translateName swaps a screen's name for the app's localized
 * string when its class is a known fragment, and keeps the given name when the class is not one.
 */
package com.app.rtt.settings.data;

import static com.app.rtt.TestUtil.app;
import static org.junit.Assert.assertEquals;

import com.app.realtimetracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screen names in the user's language. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Builds a Screen named "x", translates it against the test application and returns the name
     * afterwards; "x" is what an unmatched class keeps.
     */
    private static String translated(String screenClass) {
        Screen screen = new Screen("x", 1, 0, screenClass);
        screen.translateName(app());
        return screen.getName();
    }

    @Test
    public void knownFragmentsGetTheirLocalizedName() {
        String[] classes = {Screen.FRAGMENT_SOS, Screen.FRAGMENT_STATE, Screen.FRAGMENT_ODOMETER, Screen.FRAGMENT_EMPTY,
                Screen.FRAGMENT_PARAMS, "mapfragment", Screen.FRAGMENT_MONITOR, "OtherFragment"};
        int[] names = {R.string.screen_sos, R.string.screen_check, R.string.screen_state, R.string.screen_empty,
                R.string.screen_parameters, R.string.screen_map, R.string.screen_monitor};
        // The arrays pair by index; classes has one entry more than names, so the loop covers the
        // first seven pairs and the eighth, an unknown class, is checked on its own.
        for (int i = 0; i < names.length; i++)
            assertEquals(app().getString(names[i]), translated(classes[i]));
        assertEquals("x", translated(classes[7]));
    }
}
