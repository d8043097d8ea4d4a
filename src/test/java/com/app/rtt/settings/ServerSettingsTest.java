/*
 * Robolectric tests of the server settings screen's own controls: each writes preferences, opens
 * the screen through TestUtil.open and checks widgets, stored preferences or dialogs. They cover
 * loading saved values and defaults, the server 1 list built from the monitoring-platform
 * preference, values stored as soon as they are chosen or typed, the IMEI apply and reset buttons,
 * the warnings on leaving, and the lock while tracking runs. Persistence is checked by opening a
 * second screen and reading it back, with no save action in between.
 */
package com.app.rtt.settings;

import static com.app.rtt.TestUtil.app;
import static com.app.rtt.TestUtil.click;
import static com.app.rtt.TestUtil.dialog;
import static com.app.rtt.TestUtil.message;
import static com.app.rtt.TestUtil.open;
import static com.app.rtt.TestUtil.prefs;
import static com.app.rtt.TestUtil.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.app.realtimetracker.R;
import com.google.android.material.textfield.TextInputLayout;
import com.lib.customtools.WebApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The screen's own settings. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {

    /**
     * setText alone is enough for the screen to store the value, since tests read the preferences
     * right after with no other action.
     */
    private static void type(ServerSettingsActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static Spinner spinner(ServerSettingsActivity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Idling the main looper lets the spinner's selection listener run before the caller
     * continues.
     */
    private static void select(ServerSettingsActivity a, int id, int position) {
        spinner(a, id).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithSavedSettings() {
        // Server 1's address and both protocols are stored as spinner positions, while ports and
        // IMEIs are strings.
        prefs().edit().putInt("server1_addr", 2).putInt("server1_protocol", 3).putString("server1_port", "7000")
                .putString("pref_imei", "111").putString("pref_imei2", "222").putBoolean("server2_enabled", true)
                .putString("server2_addr", "10.0.0.2").putString("server2_port", "6000").putInt("server2_protocol", 1).commit();
        ServerSettingsActivity a = open();

        assertEquals(2, spinner(a, R.id.server1_spinner).getSelectedItemPosition());
        // Position 2 of server 1 shows "Reserve server 2", and position 1 of protocol 2 shows
        // "MT60".
        assertEquals("Reserve server 2", spinner(a, R.id.server1_spinner).getSelectedItem());
        assertEquals(3, spinner(a, R.id.protocol1_spinner).getSelectedItemPosition());
        assertEquals("MT60", spinner(a, R.id.protocol2_spinner).getSelectedItem());
        assertEquals("7000", text(a, R.id.port_edit));
        assertEquals("111", text(a, R.id.imei_edit));
        assertEquals("222", text(a, R.id.imei2_edit));
        assertEquals("10.0.0.2", text(a, R.id.server2_edit));
        assertEquals("6000", text(a, R.id.port2_edit));
        assertTrue(a.findViewById(R.id.server2_edit).isEnabled());
        // The Wialon card is hidden here with protocol 2 on MT60 and visible in the defaults test,
        // where protocol 2 is Wialon.
        assertEquals(View.GONE, a.findViewById(R.id.wialon_card).getVisibility());
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertEquals(a.getString(R.string.server_title), toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
    }

    @Test
    public void defaultsAndThirdPartyAddresses() {
        ServerSettingsActivity a = open();
        // With nothing stored the port is 3349, the protocol lists hold four entries from Wialon
        // to GL200, and server 2's address is disabled because server 2 is off.
        assertEquals("3349", text(a, R.id.port_edit));
        assertEquals(4, spinner(a, R.id.protocol1_spinner).getCount());
        assertEquals("Wialon", spinner(a, R.id.protocol2_spinner).getItemAtPosition(0));
        assertEquals("GL200", spinner(a, R.id.protocol2_spinner).getItemAtPosition(3));
        assertEquals("Main server", spinner(a, R.id.server1_spinner).getItemAtPosition(0));
        assertFalse(a.findViewById(R.id.server2_edit).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.wialon_card).getVisibility());

        // The second entry of server 1 follows PREF_MONITORING_PLATFORM: a plain host name gives
        // "tracker1.example.net", an http URL on localhost gives "Reserve server 1".
        prefs().edit().putString(WebApi.PREF_MONITORING_PLATFORM, "platform.example.org").commit();
        assertEquals("tracker1.example.net", spinner(open(), R.id.server1_spinner).getItemAtPosition(1));
        prefs().edit().putString(WebApi.PREF_MONITORING_PLATFORM, "http://localhost:8080").commit();
        assertEquals("Reserve server 1", spinner(open(), R.id.server1_spinner).getItemAtPosition(1));
    }

    @Test
    public void serverOneChoicesAreKept() {
        ServerSettingsActivity a = open();
        select(a, R.id.server1_spinner, 2);
        select(a, R.id.protocol1_spinner, 1);
        type(a, R.id.port_edit, "5055");

        // A fresh screen reads the choices back, so they were stored on selection and typing
        // alone.
        ServerSettingsActivity b = open();
        assertEquals(2, spinner(b, R.id.server1_spinner).getSelectedItemPosition());
        assertEquals(1, spinner(b, R.id.protocol1_spinner).getSelectedItemPosition());
        assertEquals("5055", text(b, R.id.port_edit));
    }

    @Test
    public void serverTwoFieldsAreStoredAsTyped() {
        prefs().edit().putBoolean("server2_enabled", true).commit();
        ServerSettingsActivity a = open();
        type(a, R.id.server2_edit, "127.0.0.1");
        type(a, R.id.port2_edit, "6000");
        type(a, R.id.imei2_edit, "123456789012345");
        ((RadioButton) a.findViewById(R.id.v2_button)).setChecked(true);
        type(a, R.id.password_edit, "pw");

        assertEquals("127.0.0.1", prefs().getString("server2_addr", ""));
        assertEquals("6000", prefs().getString("server2_port", ""));
        assertEquals("123456789012345", prefs().getString("pref_imei2", ""));
        assertEquals(1, prefs().getInt("wialon_version", 0));
        assertEquals("pw", prefs().getString("wialon_password", ""));
        ServerSettingsActivity b = open();
        assertTrue(((RadioButton) b.findViewById(R.id.v2_button)).isChecked());
        assertEquals("pw", text(b, R.id.password_edit));
    }

    @Test
    public void cancelPutsTheStoredImeiBack() {
        prefs().edit().putString("pref_imei", "111").commit();
        ServerSettingsActivity a = open();
        type(a, R.id.imei_edit, "222");
        // Typing a different IMEI reveals the apply and reset buttons; reset restores the stored
        // value, hides apply and leaves the preference untouched.
        assertEquals(View.VISIBLE, a.findViewById(R.id.apply_imei_button).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.reset_imei_button).getVisibility());

        a.findViewById(R.id.reset_imei_button).performClick();
        assertEquals("111", text(a, R.id.imei_edit));
        assertEquals(View.GONE, a.findViewById(R.id.apply_imei_button).getVisibility());
        assertEquals("111", prefs().getString("pref_imei", ""));
    }

    @Test
    public void leavingWithUnsavedImeiWarns() {
        prefs().edit().putString("pref_imei", "111").commit();
        ServerSettingsActivity a = open();
        type(a, R.id.imei_edit, "222");
        // Back with an unsaved IMEI asks first: the negative answer stays, the positive one closes
        // and puts the stored IMEI back into the field.
        a.onBackPressed();
        AlertDialog warning = dialog();
        assertEquals(a.getString(R.string.imei_not_saved), message(warning));
        click(warning, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());

        a.onBackPressed();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals("111", text(a, R.id.imei_edit));
    }

    @Test
    public void leavingWithServerTwoIncompleteWarns() {
        // Server 2 is on with address and IMEI but no port; back warns, positive stays and marks
        // the port field, negative closes and turns server 2 off.
        prefs().edit().putBoolean("server2_enabled", true).putString("server2_addr", "127.0.0.1").putString("pref_imei2", "1").commit();
        ServerSettingsActivity a = open();
        a.onBackPressed();
        AlertDialog warning = dialog();
        assertEquals(a.getString(R.string.field_require_message), message(warning));
        click(warning, DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.field_required), ((TextInputLayout) a.findViewById(R.id.port2_layout)).getError().toString());
        assertFalse(a.isFinishing());

        a.onBackPressed();
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertFalse(prefs().getBoolean("server2_enabled", true));
    }

    @Test
    public void toolbarArrowClosesAtOnce() {
        prefs().edit().putString("pref_imei", "111").commit();
        ServerSettingsActivity a = open();
        type(a, R.id.imei_edit, "222");
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // The navigation arrow is the ImageButton among the toolbar's children; clicking it
        // finishes the screen at once, with no warning about the unsaved IMEI.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void runningTrackingLocksEveryField() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        // Listing Service_AllTimeGps as running makes the screen treat tracking as active, so
        // every listed control is disabled and param_deny_change is shown.
        info.service = new ComponentName(app().getPackageName(), "com.app.realtimetracker.Service_AllTimeGps");
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        ServerSettingsActivity a = open();

        for (int id : new int[]{R.id.imei_edit, R.id.imei2_edit, R.id.server1_spinner, R.id.server2_edit, R.id.port_edit, R.id.port2_edit,
                R.id.protocol1_spinner, R.id.protocol2_spinner, R.id.set_imei_button, R.id.set_imei2_button, R.id.test_button, R.id.server2_enable_check})
            assertFalse(a.findViewById(id).isEnabled());
        assertEquals(a.getString(R.string.param_deny_change), message(dialog()));
    }
}
