/*
 * Robolectric tests that drive ServerSettingsActivity against a local AccountServer loaded from
 * stubs/accounts.txt before each test. The monitoring platform preference points Connection
 * requests at that server. Helpers set the login preferences, type an IMEI and wait for the
 * progress view to hide. The tests check the stored IMEI and its validity flag, the code passed to
 * the device check screen, and the preferences written after logging in through LoginActivity.
 */
package com.app.rtt.settings;

import static com.app.rtt.TestUtil.await;
import static com.app.rtt.TestUtil.click;
import static com.app.rtt.TestUtil.dialog;
import static com.app.rtt.TestUtil.online;
import static com.app.rtt.TestUtil.open;
import static com.app.rtt.TestUtil.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.lgtlogin.LoginActivity;
import com.app.realtimetracker.R;
import com.app.rtt.TestUtil;
import com.app.rtt.permissions.DeviceCheckActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.WebApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import server.AccountServer;

/** Applying IMEI 1 through the account server, and the account refresh after login. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The roles follow from the assertions: with the demo login, OTHER yields 1103 and BLOCKED
     * 1105; without a login, FREE passes, UNKNOWN yields 1104 and OWN 1103.
     */
    private static final String OWN = "356938035643809", OTHER = "490154203237518", FREE = "353456789012345",
            BLOCKED = "012345678901237", UNKNOWN = "111111111111111";
    private AccountServer server;

    @Before
    public void startServer() throws Exception {
        server = new AccountServer(0, "stubs/accounts.txt");
        server.start();
        // The platform is set from getPort, the port the server actually listens on.
        platform(server.getPort());
        online();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void platform(int port) {
        prefs().edit().putString(WebApi.PREF_MONITORING_PLATFORM, "127.0.0.1:" + port).commit();
    }

    private static void logIn(String login, String password) {
        prefs().edit().putString("pref_lgt_login", login).putString("pref_lgt_passwd", password).putInt("reg_state", 0).commit();
    }

    /** Types the IMEI, applies it and waits for the answer; returns the code the device check screen was opened with, 0 for none. */
    private static int apply(ServerSettingsActivity a, String imei) {
        ((EditText) a.findViewById(R.id.imei_edit)).setText(imei);
        a.findViewById(R.id.apply_imei_button).performClick();
        // The progress view hides once the answer has been handled, so waiting on it covers both
        // the worker thread and the posted result.
        await(() -> a.findViewById(R.id.progress).getVisibility() == View.GONE);
        Intent started = shadowOf(a).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so each apply sees only the
        // activity its own click started.
        return started == null ? 0 : started.getIntExtra("code", 0);
    }

    @Test
    public void applyingAnImeiOfTheAccountStoresIt() {
        logIn("demo", "secret");
        ServerSettingsActivity a = open();
        assertEquals(0, apply(a, OWN));
        assertEquals(OWN, prefs().getString("pref_imei", ""));
        assertTrue(prefs().getBoolean("imei_valid", false));
        assertEquals(View.GONE, a.findViewById(R.id.apply_imei_button).getVisibility());
        // last_req_<login> holds the raw account answer, here with checkimei 1102 for an IMEI of
        // the account.
        assertTrue(prefs().getString("last_req_demo", "").contains("\"checkimei\":1102"));
    }

    @Test
    public void accountCheckCodes() {
        logIn("demo", "secret");
        ServerSettingsActivity a = open();
        // On the account path the IMEI is stored even when the code is 1103 or 1105.
        assertEquals(1103, apply(a, OTHER));
        assertFalse(prefs().getBoolean("imei_valid", true));
        assertEquals(OTHER, prefs().getString("pref_imei", ""));
        assertEquals(1105, apply(a, BLOCKED));
        assertEquals(BLOCKED, prefs().getString("pref_imei", ""));
        // 1101 is not handled on this path: nothing stored, apply stays
        assertEquals(0, apply(a, FREE));
        assertEquals(BLOCKED, prefs().getString("pref_imei", ""));
        assertEquals(View.VISIBLE, a.findViewById(R.id.apply_imei_button).getVisibility());

        logIn("demo", "wrong");
        // With a wrong password the server answers result 1001; that raw answer replaces
        // last_req_demo and the stored IMEI stays BLOCKED.
        apply(a, OWN);
        assertEquals(BLOCKED, prefs().getString("pref_imei", ""));
        assertEquals("{\"result\":\"1001\"}", prefs().getString("last_req_demo", ""));
    }

    @Test
    public void deviceCheckCodesWithoutLogin() throws Exception {
        ServerSettingsActivity a = open();
        // Without a login the device check path is taken: FREE is stored and marked valid.
        assertEquals(0, apply(a, FREE));
        assertEquals(FREE, prefs().getString("pref_imei", ""));
        assertTrue(prefs().getBoolean("imei_valid", false));

        assertEquals(1104, apply(a, UNKNOWN));
        assertEquals(UNKNOWN, prefs().getString("pref_imei", ""));
        assertFalse(prefs().getBoolean("imei_valid", true));
        // OWN gets 1103 here and, unlike OTHER on the account path, is not stored.
        assertEquals(1103, apply(a, OWN));
        assertEquals(UNKNOWN, prefs().getString("pref_imei", ""));
        assertEquals(View.VISIBLE, a.findViewById(R.id.apply_imei_button).getVisibility());

        // A second server answers abc with status 200 on every path; such an answer leads to code
        // 1104 and FREE is not stored.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("abc".getBytes());
            exchange.close();
        });
        other.start();
        platform(other.getAddress().getPort());
        assertEquals(1104, apply(a, FREE));
        other.stop(0);
        assertEquals(UNKNOWN, prefs().getString("pref_imei", ""));
    }

    @Test
    public void applyNeedsAnImeiAndAnAnswer() {
        ServerSettingsActivity a = open();
        apply(a, "");
        assertEquals(a.getString(R.string.field_required), ((TextInputLayout) a.findViewById(R.id.imei_layout)).getError().toString());

        // With the server stopped the request fails and Connection posts "", so the screen shows
        // the imei_invalid_update toast and stores nothing.
        server.stop();
        apply(a, FREE);
        assertEquals(a.getString(R.string.imei_invalid_update), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs().getString("pref_imei", ""));
    }

    @Test
    public void deviceCheckScreenTellsTheCode() {
        Intent intent = new Intent(TestUtil.app(), DeviceCheckActivity.class).putExtra("code", 1105);
        // Opened with code 1105, the screen shows the device_check_1105 text.
        DeviceCheckActivity check = Robolectric.buildActivity(DeviceCheckActivity.class, intent).setup().get();
        assertEquals(check.getString(R.string.device_check_1105), ((TextView) check.findViewById(R.id.check_text)).getText().toString());
        check.findViewById(R.id.close_button).performClick();
        assertTrue(check.isFinishing());
    }

    /** Logs in through the form opened from the login request, returns to the screen and waits for the refresh. */
    private static void logInThroughForm(ServerSettingsActivity a, String login, String password) {
        // Enabling server 2 asks for a login first; accepting the dialog starts LoginActivity.
        a.findViewById(R.id.server2_enable_check).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), request.getComponent().getClassName());
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, request).setup().get();
        ((EditText) form.findViewById(R.id.login_edit)).setText(login);
        ((EditText) form.findViewById(R.id.login_password_edit)).setText(password);
        form.findViewById(R.id.login_button).performClick();
        await(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The form's result is handed back to the screen explicitly, which starts the account
        // refresh that the next line waits for.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        await(() -> prefs().contains("apppass"));
    }

    @Test
    public void accountIsRefreshedAfterLogin() {
        prefs().edit().putString("pref_imei", OWN).commit();
        ServerSettingsActivity a = open();
        logInThroughForm(a, "demo", "secret");
        assertEquals("secret", prefs().getString("pref_lgt_passwd", ""));
        // These values come from the demo entry of stubs/accounts.txt.
        assertEquals(2, prefs().getInt("tarif_type", -1));
        assertTrue(prefs().getBoolean("imei_valid", false));
        assertEquals("000000001", prefs().getString("apppass", ""));
        assertTrue(prefs().getBoolean("pref_server_control", false));
        // getNextScheduledAlarm is non-null only once the refresh has set an alarm with
        // AlarmManager.
        assertNotNull(shadowOf(TestUtil.app().getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void refreshOfAnotherTariff() {
        prefs().edit().putString("pref_imei", OWN).putBoolean("pref_server_control", false).commit();
        ServerSettingsActivity a = open();
        logInThroughForm(a, "other", "pass2");
        assertEquals(1, prefs().getInt("tarif_type", -1));
        assertFalse(prefs().getBoolean("imei_valid", true));
        assertEquals("000000000", prefs().getString("apppass", ""));
        assertFalse(prefs().getBoolean("pref_server_control", true));
        assertNull(shadowOf(TestUtil.app().getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }

    @Test
    public void loginFormRefusesAWrongPassword() {
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.login_edit)).setText("demo");
        ((EditText) form.findViewById(R.id.login_password_edit)).setText("nope");
        form.findViewById(R.id.login_button).performClick();
        // Waits on the toast, because a refused login leaves the form open and gives no finishing
        // state to wait on.
        await(() -> form.getString(R.string.login_refused).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
        // A refused login stores no login name.
        assertEquals("", prefs().getString("pref_lgt_login", ""));
    }
}
