/*
 * Robolectric tests drive the second-server controls of the server settings screen against a local
 * TrackerServer, whose received lines in tracker.records show what the screen sent. setUp points
 * server 2 at that server with a matching password and gives the app a last known GPS fix, so each
 * test starts enabled on protocol 0 and a test packet need not wait for a location. Tests fill the
 * per-protocol cache tables through TestUtil, then toggle the enable box or move the protocol
 * spinner and answer the dialogs that follow. Spinner positions map to cache tables as 0 wialon, 1
 * mt_60, 2 tk_102 and 3 gl_200, and the checks on tables() show which of them exist afterwards.
 */
package com.app.rtt.settings;

import static com.app.rtt.TestUtil.app;
import static com.app.rtt.TestUtil.cacheRecords;
import static com.app.rtt.TestUtil.click;
import static com.app.rtt.TestUtil.dialog;
import static com.app.rtt.TestUtil.message;
import static com.app.rtt.TestUtil.online;
import static com.app.rtt.TestUtil.open;
import static com.app.rtt.TestUtil.prefs;
import static com.app.rtt.TestUtil.tables;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.app.realtimetracker.R;
import com.app.rtt.location.LocationData;
import com.app.rtt.protocols.Mt60;
import com.app.rtt.protocols.ProtocolCache;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

import server.TrackerServer;

/** The second server, its cache tables, the test packet and the cache flush. */
@RunWith(RobolectricTestRunner.class)
public class SecondServerTest {
    /**
     * One cached line reused by the flush tests; the server stores it behind a "Wialon " prefix,
     * so count("Wialon 161226") finds each copy that arrived.
     */
    private static final String RECORD = "161226;120000;5544.6025;N;03739.6834;E;36;90;150;7;NA;NA;NA;;NA;";
    private TrackerServer tracker;
    private ServerSettingsActivity a;

    @Before
    public void setUp() throws Exception {
        // The port is read back through getPort for the server2_port preference rather than fixed;
        // the "pw" here matches wialon_password, and tests that store "bad" instead get a failed
        // flush.
        tracker = new TrackerServer(0, "pw");
        tracker.start();
        online();
        // server2_enabled true makes every test start with server 2 on; pref_lgt_login must be
        // non-empty, since enablingIsRefusedOrAsksForLogin clears it to get the login prompt.
        prefs().edit().putString("server2_addr", "127.0.0.1").putString("server2_port", String.valueOf(tracker.getPort()))
                .putString("pref_imei2", "356938035643809").putString("wialon_password", "pw").putString("pref_imei", "1")
                .putString("pref_lgt_login", "demo").putBoolean("server2_enabled", true).commit();
        // Both location permissions and a last known GPS fix let a test packet be built at once;
        // testPacketWaitsForAFixWithoutALastLocation clears the fix to reach the waiting path.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location());
    }

    @After
    public void tearDown() throws Exception {
        tracker.stop();
    }

    /**
     * Serves both as the last known location and as the simulated update; its time is taken from
     * the clock at each call.
     */
    private static Location location() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.743375);
        location.setLongitude(37.66139);
        location.setAltitude(150);
        location.setSpeed(10);
        location.setBearing(90);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void selectProtocol(int protocol) {
        ((Spinner) a.findViewById(R.id.protocol2_spinner)).setSelection(protocol);
        // Idling the main looper lets the spinner's selection callback run, so any cache dialog or
        // table change it causes is in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CheckBox enableCheck() {
        return a.findViewById(R.id.server2_enable_check);
    }

    /** Answers the cache dialog with the button and returns the message of the dialog that follows. */
    private String answerCacheDialog(int which) {
        AlertDialog cache = dialog();
        // The first dialog must be the cache-not-empty question; the one shown after the answer
        // carries the outcome and is dismissed with its positive button before its text is
        // returned.
        assertEquals(a.getString(R.string.cache_not_empty), message(cache));
        click(cache, which);
        AlertDialog result = dialog();
        String message = message(result);
        click(result, DialogInterface.BUTTON_POSITIVE);
        return message;
    }

    private long count(String prefix) {
        // The server keeps each line with a protocol-name prefix, so a prefix filter counts logins
        // and data lines apart, for example "Wialon login" against "Wialon 161226".
        return tracker.records.stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void enablingServerTwoCreatesItsCacheTable() {
        // Starting off, enabling on the default protocol 0 creates only cache_2_wialon; the second
        // click, with that table still empty, turns server 2 off and drops the table with no cache
        // dialog.
        prefs().edit().putBoolean("server2_enabled", false).commit();
        a = open();
        assertFalse(a.findViewById(R.id.port2_edit).isEnabled());
        enableCheck().performClick();
        assertTrue(prefs().getBoolean("server2_enabled", false));
        assertTrue(a.findViewById(R.id.port2_edit).isEnabled());
        assertTrue(a.findViewById(R.id.test_button).isEnabled());
        assertEquals(Collections.singleton("cache_2_wialon"), tables());

        enableCheck().performClick();
        assertFalse(prefs().getBoolean("server2_enabled", true));
        assertEquals(Collections.emptySet(), tables());
    }

    @Test
    public void enablingIsRefusedOrAsksForLogin() {
        // With login and password stored and tarid 4, enabling is refused outright with
        // server2_tarr_error; once the login is emptied the screen instead asks the user to log
        // in.
        prefs().edit().putBoolean("server2_enabled", false).putString("pref_lgt_passwd", "secret").putInt("tarid", 4).commit();
        a = open();
        enableCheck().performClick();
        assertEquals(a.getString(R.string.server2_tarr_error), message(dialog()));
        assertFalse(enableCheck().isChecked());
        assertFalse(prefs().getBoolean("server2_enabled", true));

        prefs().edit().putString("pref_lgt_login", "").putString("pref_lgt_passwd", "").commit();
        enableCheck().performClick();
        AlertDialog login = dialog();
        assertEquals(a.getString(R.string.server2_auth_error), message(login));
        assertFalse(enableCheck().isChecked());
        // The positive button opens the login form for result with request code 1000 and
        // reg_hosting false, while the box stays unchecked.
        click(login, DialogInterface.BUTTON_POSITIVE);
        Intent form = shadowOf(a).getNextStartedActivity();
        assertEquals("Log in to the main monitoring platform", form.getStringExtra("login_caption"));
        assertFalse(form.getBooleanExtra("reg_hosting", true));
        assertEquals(1000, shadowOf(a).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void protocolSwitchDealsWithTheOldCache() {
        // An empty wialon table means the switch to protocol 2 happens without a dialog and only
        // swaps the table.
        ProtocolCache.createCacheTable(2, "wialon");
        a = open();
        selectProtocol(2);
        assertEquals(2, prefs().getInt("server2_protocol", 0));
        assertEquals(Collections.singleton("cache_2_tk_102"), tables());

        // With a record in tk_102 the next switch asks first; the neutral button cancels it,
        // putting the spinner back to 2 and keeping the record.
        cacheRecords("tk_102", "x");
        selectProtocol(3);
        AlertDialog cache = dialog();
        click(cache, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, ((Spinner) a.findViewById(R.id.protocol2_spinner)).getSelectedItemPosition());
        assertEquals(2, prefs().getInt("server2_protocol", 0));
        assertEquals(1, ProtocolCache.getCacheCount(2, "tk_102"));

        selectProtocol(3);
        // The negative button drops the old table with its record and completes the switch to 3.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, prefs().getInt("server2_protocol", 0));
        assertEquals(Collections.singleton("cache_2_gl_200"), tables());
    }

    @Test
    public void testPacketInEachProtocol() throws Exception {
        a = open();
        // Indexed by spinner position: the line prefix the server uses for each protocol.
        String[] names = {"Wialon", "MT60", "TK102", "GL200"};
        for (int protocol = 0; protocol < 4; protocol++) {
            selectProtocol(protocol);
            a.findViewById(R.id.test_button).performClick();
            AlertDialog result = dialog();
            assertEquals(a.getString(R.string.package_sended), message(result));
            click(result, DialogInterface.BUTTON_POSITIVE);
            // Only the newest server line is checked, since each earlier pass left its own lines
            // behind.
            assertTrue(tracker.records.get(tracker.records.size() - 1).startsWith(names[protocol] + " "));
        }
        // One Wialon login over four packets: the Wialon pass at position 0 logs in and the other
        // three protocols add none.
        assertEquals(1, count("Wialon login"));

        // With the server gone the same button reports package_sended_fail instead.
        tracker.stop();
        a.findViewById(R.id.test_button).performClick();
        assertEquals(a.getString(R.string.package_sended_fail), message(dialog()));
    }

    @Test
    public void testPacketWaitsForAFixWithoutALastLocation() {
        // Clearing the last fix before the screen is built makes the test button wait for a
        // location update.
        LocationManager manager = app().getSystemService(LocationManager.class);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        ActivityController<ServerSettingsActivity> screen = Robolectric.buildActivity(ServerSettingsActivity.class).setup();
        a = screen.get();
        // Both presses happen before any fix arrives; after the simulated fix the screen must have
        // removed every location listener it registered.
        for (int press = 0; press < 2; press++) {
            a.findViewById(R.id.test_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(manager).simulateLocation(location());
        assertEquals(a.getString(R.string.package_sended), message(dialog()));
        assertEquals(2, tracker.records.size());
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());

        // The third press waits again, and destroying the screen mid-wait must also remove its
        // listener.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        a.findViewById(R.id.test_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void testPacketNeedsTheFields() {
        // Empty IMEI and port each get field_required on their layouts, while the filled address
        // gets no error.
        prefs().edit().putString("pref_imei2", "").putString("server2_port", "").commit();
        a = open();
        a.findViewById(R.id.test_button).performClick();
        assertEquals(a.getString(R.string.field_required), ((TextInputLayout) a.findViewById(R.id.imei2_layout)).getError().toString());
        assertEquals(a.getString(R.string.field_required), ((TextInputLayout) a.findViewById(R.id.port2_layout)).getError().toString());
        assertEquals(null, ((TextInputLayout) a.findViewById(R.id.server2_layout)).getError());
    }

    @Test
    public void flushOfOneWialonRecordCompletesTheSwitch() {
        // One cached Wialon record and a switch to MT60: a positive answer flushes it with a login
        // for pref_imei2 first, then completes the switch with cache_2_mt_60 as the only table.
        cacheRecords("wialon", RECORD);
        a = open();
        selectProtocol(1);
        assertEquals(a.getString(R.string.package_sended1), answerCacheDialog(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Arrays.asList("Wialon login 356938035643809", "Wialon " + RECORD), tracker.records);
        assertEquals(1, prefs().getInt("server2_protocol", 0));
        assertEquals(Collections.singleton("cache_2_mt_60"), tables());
    }

    @Test
    public void flushOfWialonBoxesWhenTurningServerTwoOff() {
        // Runs twice, with 3 and then 37 cached records; by the ternary below 3 records need one
        // login and 37 need three. tracker.records is cleared so counts cover one pass, and the
        // last click turns server 2 back on for the next pass.
        String[] records = new String[37];
        Arrays.fill(records, RECORD);
        for (int size : new int[]{3, 37}) {
            tracker.records.clear();
            cacheRecords("wialon", Arrays.copyOf(records, size));
            a = open();
            enableCheck().performClick();
            assertEquals(a.getString(R.string.package_sended1), answerCacheDialog(DialogInterface.BUTTON_POSITIVE));
            assertEquals(size, count("Wialon 161226"));
            assertEquals(size < 15 ? 1 : 3, count("Wialon login"));
            assertFalse(enableCheck().isChecked());
            assertEquals(Collections.emptySet(), tables());
            enableCheck().performClick();
        }
    }

    @Test
    public void flushOfWialonVersion2() {
        // wialon_version 1 is what the v2 radio button stores, as ServerSettingsTest shows; with
        // it both cached records must still reach the server.
        prefs().edit().putInt("wialon_version", 1).commit();
        cacheRecords("wialon", RECORD, RECORD);
        a = open();
        selectProtocol(2);
        assertEquals(a.getString(R.string.package_sended1), answerCacheDialog(DialogInterface.BUTTON_POSITIVE));
        assertEquals(2, count("Wialon 161226"));
    }

    @Test
    public void failedSwitchIsCancelledOrCompletedByDeleteOrRetry() {
        // The wrong password makes every flush fail while the records stay cached; in the failure
        // dialog neutral cancels the switch, negative deletes the cache and completes it, and
        // positive retries.
        prefs().edit().putString("wialon_password", "bad").commit();
        cacheRecords("wialon", RECORD, RECORD, RECORD);
        a = open();
        Spinner spinner = a.findViewById(R.id.protocol2_spinner);
        selectProtocol(1);
        AlertDialog cache = dialog();
        click(cache, DialogInterface.BUTTON_POSITIVE);
        AlertDialog failed = dialog();
        assertEquals(a.getString(R.string.package_sended_fail2), message(failed));
        assertEquals(3, ProtocolCache.getCacheCount(2, "wialon"));
        // Cancelling puts both the preference and the spinner back to protocol 0.
        click(failed, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, prefs().getInt("server2_protocol", -1));
        assertEquals(0, spinner.getSelectedItemPosition());

        // The switch to 2 fails again, and the negative answer drops the Wialon records and
        // finishes it.
        selectProtocol(2);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, prefs().getInt("server2_protocol", -1));
        assertEquals(2, spinner.getSelectedItemPosition());
        assertEquals(Collections.singleton("cache_2_tk_102"), tables());

        // Back to 0 through the now empty tk_102 table, so no dialog; a new Wialon record makes
        // the switch to 3 ask again.
        selectProtocol(0);
        cacheRecords("wialon", RECORD);
        selectProtocol(3);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        failed = dialog();
        // The password is corrected before the retry, so the positive answer succeeds and the
        // switch to 3 completes.
        prefs().edit().putString("wialon_password", "pw").commit();
        click(failed, DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.package_sended1), message(dialog()));
        assertEquals(3, prefs().getInt("server2_protocol", -1));
        assertEquals(3, spinner.getSelectedItemPosition());
        assertEquals(Collections.singleton("cache_2_gl_200"), tables());
    }

    @Test
    public void failedTurnOffIsCancelledOrCompletedByDelete() {
        // A record that cannot be sent blocks turning off: neutral in the failure dialog keeps
        // server 2 on with its record, negative deletes it and finishes turning off, disabling the
        // fields and closing the dialogs.
        prefs().edit().putString("wialon_password", "bad").commit();
        cacheRecords("wialon", RECORD);
        a = open();
        enableCheck().performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(enableCheck().isChecked());
        assertTrue(prefs().getBoolean("server2_enabled", false));
        assertEquals(1, ProtocolCache.getCacheCount(2, "wialon"));

        enableCheck().performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(enableCheck().isChecked());
        assertFalse(prefs().getBoolean("server2_enabled", true));
        assertFalse(a.findViewById(R.id.port2_edit).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Collections.emptySet(), tables());
    }

    @Test
    public void lostConnectionKeepsTheUnsentChunks() throws Exception {
        // A loopback server on a free port, with a backlog of one, receives this flush: it answers
        // three lines with fixed replies, then reads a fourth and closes without replying, so the
        // flush loses its connection partway.
        ServerSocket fake = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = fake.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                for (String answer : new String[]{"#AL#1", "#AB#15", "#AL#1"}) {
                    in.readLine();
                    // print does not trigger PrintWriter's autoflush, which only println, printf
                    // and format do, so flush is called after each reply.
                    out.print(answer + "\r\n");
                    out.flush();
                }
                in.readLine();
            } catch (Exception ignored) {
            }
        }).start();
        prefs().edit().putString("server2_port", String.valueOf(fake.getLocalPort())).commit();
        String[] records = new String[37];
        Arrays.fill(records, RECORD);
        cacheRecords("wialon", records);
        a = open();
        selectProtocol(1);
        assertEquals(a.getString(R.string.package_sended_fail2), answerCacheDialog(DialogInterface.BUTTON_POSITIVE));
        // 22 of the 37 records stay cached, so only the 15 counted as sent before the break are
        // removed.
        assertEquals(22, ProtocolCache.getCacheCount(2, "wialon"));
        // Only the listening socket is closed here; the accepted one is closed by the thread's try
        // block.
        fake.close();
    }

    @Test
    public void flushOfMt60RecordByRecord() {
        LocationData data = new LocationData();
        data.setLocation(location());
        data.setTime(1766750400000L);
        // A packet built by the protocol class itself; the line "refused" is cached next to it,
        // and the later check for three copies shows that line never appears among the server's
        // records.
        String record = new Mt60(app(), "", 0).createDataPacket("1", "356938035643809", "S", data, "Timer");
        prefs().edit().putInt("server2_protocol", 1).commit();
        cacheRecords("mt_60", record, "refused");
        a = open();
        // Turning off flushes both entries, drops the table and leaves no dialog showing.
        enableCheck().performClick();
        assertEquals(a.getString(R.string.package_sended1), answerCacheDialog(DialogInterface.BUTTON_POSITIVE));
        assertFalse(enableCheck().isChecked());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(Collections.emptySet(), tables());

        // Re-enabled on MT60 with two more copies cached, the switch to 0 flushes them, bringing
        // the server to three copies and leaving cache_2_wialon.
        enableCheck().performClick();
        cacheRecords("mt_60", record, record);
        selectProtocol(0);
        assertEquals(a.getString(R.string.package_sended1), answerCacheDialog(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Arrays.asList("MT60 " + record, "MT60 " + record, "MT60 " + record), tracker.records);
        assertEquals(Collections.singleton("cache_2_wialon"), tables());
    }
}
