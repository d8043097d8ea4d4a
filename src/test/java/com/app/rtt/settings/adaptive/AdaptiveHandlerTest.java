/*
 * Robolectric tests of AdaptiveHandler, which loads its modes in the background: load starts that
 * and waits for a current mode, the listener records mode changes, and the database is closed
 * after each test. fix builds a GPS location, sets the acceleration before the location and reads
 * isAccepted. The tests check which fixes are kept, when the handler switches mode and the
 * broadcast it sends.
 */
package com.app.rtt.settings.adaptive;

import static com.app.rtt.TestUtil.app;
import static com.app.rtt.TestUtil.await;
import static com.app.rtt.TestUtil.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import com.app.realtimetracker.App_Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The adaptive track-point filter with the modes shipped in its database. */
@RunWith(RobolectricTestRunner.class)
public class AdaptiveHandlerTest {
    private AdaptiveHandler handler;
    /**
     * Filled by the mode-change listener, one entry per switch.
     */
    private final List<AdaptiveMode> changes = new ArrayList<>();

    @Before
    public void load() {
        handler = new AdaptiveHandler(app());
        handler.setOnAdaptiveModeChanged(changes::add);
        handler.loadAdaptiveModes();
        await(() -> handler.getCurrentMode() != null);
    }

    @After
    public void close() {
        App_Application.instance.getAdaptiveDatabase().close();
    }

    /** Feeds a fix the given meters north of the start, as a tracking service does, and says whether it is kept. */
    private boolean fix(double meters, float kmh, float bearing, float acceleration, long seconds) {
        Location location = new Location("gps");
        // Meters divided by 111195.0 give the latitude offset north of 55 degrees, km/h divided by
        // 3.6 gives the m/s that Location expects, and the time is a fixed base plus the given
        // seconds.
        location.setLatitude(55 + meters / 111195.0);
        location.setLongitude(37);
        location.setSpeed(kmh / 3.6f);
        location.setBearing(bearing);
        location.setTime(1_000_000_000L + seconds * 1000);
        // The acceleration goes in first so isAccepted judges the fix with it.
        handler.setAcceleration(acceleration);
        handler.setLocation(location);
        return handler.isAccepted();
    }

    @Test
    public void fixesFarApartAreKeptAndNearOnesDropped() {
        // The handler starts in Walking; the first fix is dropped, 60 m steps are kept and 2 m
        // steps are dropped.
        assertEquals("Walking", handler.getCurrentMode().getName(app()));
        assertFalse(fix(0, 5, 0, 0, 0));
        assertTrue(fix(60, 5, 0, 0, 10));
        assertTrue(fix(120, 5, 0, 0, 20));
        assertFalse(fix(122, 5, 0, 0, 30));
        assertFalse(fix(124, 5, 0, 0, 40));
    }

    @Test
    public void acceptanceRules() {
        assertFalse(fix(0, 5, 350, 0, 0));
        assertTrue(fix(2, 5, 350, 0, 1)); // the first fix with a reference
        assertFalse(fix(4, 5, 10, 1, 2)); // 350 to 10 is a turn of 20
        assertFalse(fix(6, 5, 40, 0.2f, 3)); // a turn of 50 without acceleration
        assertTrue(fix(8, 5, 40, 1, 4)); // turn, acceleration and speed
        assertFalse(fix(10, 0, 80, 1, 5)); // a turn with acceleration but standing
    }

    @Test
    public void enabledAndMaxTime() {
        assertTrue(handler.isAdaptiveModeEnabled());
        // pref_sbor_type "1" turns adaptive mode off.
        prefs().edit().putString("pref_sbor_type", "1").commit();
        assertFalse(handler.isAdaptiveModeEnabled());
        assertEquals(120000, handler.getMaxTime());
    }

    @Test
    public void fiveMinutesAtCitySpeedSwitchToTheCityMode() {
        // 12.5 m per second is 45 km/h; fixes every 10 s up to 290 s keep mode 1, and the one at
        // 300 s switches to City once and broadcasts the mode as JSON to this package.
        for (int s = 0; s < 300; s += 10) fix(s * 12.5, 45, 0, 0, s);
        assertEquals(1, handler.getCurrentMode().getId());
        fix(300 * 12.5, 45, 0, 0, 300);
        assertEquals("City", handler.getCurrentMode().getName(app()));
        assertEquals(1, changes.size());
        Intent broadcast = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals("com.app.rtt.changemode", broadcast.getAction());
        assertEquals(app().getPackageName(), broadcast.getPackage());
        assertTrue(broadcast.getStringExtra("adaptive_mode").contains("\"name\":\"mode_city\""));
    }

    @Test
    public void noSwitchWithoutAModeBelowTheAverage() {
        // 5 m per second is 18 km/h; ten minutes at that speed bring no switch and no broadcast.
        for (int s = 0; s <= 600; s += 10) fix(s * 5, 18, 0, 0, s);
        assertEquals(1, handler.getCurrentMode().getId());
        assertTrue(changes.isEmpty());
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
    }
}
