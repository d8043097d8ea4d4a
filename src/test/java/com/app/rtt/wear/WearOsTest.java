/*
 * Opens the server settings screen under the watch build and feeds WearViewModel fake phone
 * messages, checking that only a set_imei message on the /rtt_phone path changes the IMEI field. A
 * received IMEI fills the edit box and shows the apply and reset buttons, while the saved
 * preference keeps its old value.
 */
package com.app.rtt.wear;

import static com.app.rtt.TestUtil.open;
import static com.app.rtt.TestUtil.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import com.app.realtimetracker.R;
import com.app.rtt.settings.ServerSettingsActivity;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The watch build takes IMEI 1 from the phone. */
@RunWith(WearOsRunner.class)
public class WearOsTest {

    /**
     * Wraps the JSON in a minimal MessageEvent, hands it to the activity's WearViewModel, then
     * idles the main looper so posted UI work runs before the caller asserts.
     */
    private static void receive(ServerSettingsActivity a, String path, String json) {
        new ViewModelProvider(a).get(WearViewModel.class).onMessageReceived(new MessageEvent() {
            public int getRequestId() { return 1; }
            public String getPath() { return path; }
            public byte[] getData() { return json.getBytes(); }
            public String getSourceNodeId() { return "phone"; }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void phoneSetsImeiOne() {
        // Committed synchronously before the screen opens, so the field starts at 1.
        prefs().edit().putString("pref_imei", "1").commit();
        ServerSettingsActivity a = open();
        assertTrue(a.getPackageName().contains("wearos"));
        EditText imei = a.findViewById(R.id.imei_edit);

        // Neither the wrong path nor the get_imei type may touch the field, so it still reads 1.
        receive(a, "/other", "{\"type\":\"set_imei\",\"message\":\"2\"}");
        receive(a, "/rtt_phone", "{\"type\":\"get_imei\",\"message\":\"3\"}");
        assertEquals("1", imei.getText().toString());

        receive(a, "/rtt_phone", "{\"type\":\"set_imei\",\"message\":\"356938035643809\"}");
        assertEquals("356938035643809", imei.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.apply_imei_button).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.reset_imei_button).getVisibility());
        assertEquals("1", prefs().getString("pref_imei", ""));
    }
}
