/*
 * Robolectric tests of how ServerSettingsActivity fills the IMEI fields from the device, and of
 * PermissionActivity. Each test sets the Android ID and, where needed, the shadow
 * TelephonyManager's IMEI, fakes the SDK level through Build.VERSION.SDK_INT, and clicks the set
 * buttons. restoreSdk puts the real level back after each test so that later tests run at the true
 * level.
 */
package com.app.rtt.settings;

import static com.app.rtt.TestUtil.app;
import static com.app.rtt.TestUtil.click;
import static com.app.rtt.TestUtil.dialog;
import static com.app.rtt.TestUtil.open;
import static com.app.rtt.TestUtil.prefs;
import static com.app.rtt.TestUtil.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.app.realtimetracker.R;
import com.app.rtt.permissions.PermissionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Filling IMEI 1 or 2 from the device, and the permission screen. */
@RunWith(RobolectricTestRunner.class)
public class ImeiFillTest {
    /**
     * ID is the value put in Settings.Secure.ANDROID_ID, and IMEI the one given to the shadow
     * TelephonyManager.
     */
    private static final String ID = "9774d56d682e549c", IMEI = "356938035643809";
    /**
     * Read when the instance is built, before any test changes SDK_INT; JUnit builds a new
     * instance for each test, so this is always the starting level.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static void androidId(String androidId) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** Opens the screen on a device with the IMEI. */
    private static ServerSettingsActivity openWithImei() {
        androidId(ID);
        prefs().edit().putString("pref_imei", "1").commit();
        ServerSettingsActivity a = open();
        // Both setImei and setDeviceId are set, so the screen finds the IMEI whichever of the two
        // getters it calls.
        shadowOf(a.getSystemService(TelephonyManager.class)).setImei(IMEI);
        shadowOf(a.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        return a;
    }

    @Test
    public void androidIdFillsEitherField() {
        androidId(ID);
        ServerSettingsActivity a = open();
        // With no stored IMEI, the screen opens with the Android ID already in the field and shows
        // both apply and reset.
        assertEquals(ID, text(a, R.id.imei_edit));
        assertEquals(View.VISIBLE, a.findViewById(R.id.apply_imei_button).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.reset_imei_button).getVisibility());
        ((EditText) a.findViewById(R.id.imei_edit)).setText("");
        a.findViewById(R.id.set_imei_button).performClick();
        assertEquals(ID, text(a, R.id.imei_edit));
        // The cursor is placed at the end of the filled text.
        assertEquals(ID.length(), ((EditText) a.findViewById(R.id.imei_edit)).getSelectionStart());
        a.findViewById(R.id.set_imei2_button).performClick();
        assertEquals(ID, text(a, R.id.imei2_edit));

        androidId(null);
        prefs().edit().putString("pref_imei", "1").commit();
        open().findViewById(R.id.set_imei2_button).performClick();
        // When the Android ID is null, the set button shows the pref_imei_not_exist toast.
        assertEquals(app().getString(R.string.pref_imei_not_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upToApi23TheImeiNeedsThePermission() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        ServerSettingsActivity a = openWithImei();
        a.findViewById(R.id.set_imei2_button).performClick();
        // On SDK 23 without READ_PHONE_STATE, the button falls back to the Android ID; once the
        // permission is granted, it fills the IMEI.
        assertEquals(ID, text(a, R.id.imei2_edit));
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        a.findViewById(R.id.set_imei2_button).performClick();
        assertEquals(IMEI, text(a, R.id.imei2_edit));
    }

    @Test
    public void api28LetsTheUserChoose() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        ServerSettingsActivity a = openWithImei();
        a.findViewById(R.id.set_imei2_button).performClick();
        // On SDK 28 the button offers a choice: item 1 takes the Android ID and item 0 the IMEI.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(ID, text(a, R.id.imei2_edit));

        a.findViewById(R.id.set_imei_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        // Choosing the IMEI without the permission opens PermissionActivity with request code
        // 5000; after the grant, its result fills IMEI 1.
        assertEquals(5000, shadowOf(a).getNextStartedActivityForResult().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(IMEI, text(a, R.id.imei_edit));

        a.findViewById(R.id.set_imei2_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // With the permission now held, item 0 fills IMEI 2 directly.
        assertEquals(IMEI, text(a, R.id.imei2_edit));
    }

    @Test
    public void permissionScreenReturnsTheAnswer() {
        String[] permissions = {Manifest.permission.READ_PHONE_STATE};
        // While a rationale should be shown, the screen first explains in a dialog and requests
        // the permission only after the positive button is pressed.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        Intent explained = new Intent(app(), PermissionActivity.class).putExtra("permissions", permissions);
        PermissionActivity first = Robolectric.buildActivity(PermissionActivity.class, explained).setup().get();
        assertEquals(null, shadowOf(first).getLastRequestedPermission());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(permissions, shadowOf(first).getLastRequestedPermission().requestedPermissions);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);

        // Without a rationale the request goes out when the screen opens; a grant ends with
        // RESULT_OK and a denial with RESULT_CANCELED.
        for (int answer : new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
            Intent intent = new Intent(app(), PermissionActivity.class).putExtra("permissions", permissions);
            PermissionActivity screen = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
            assertArrayEquals(permissions, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
            // The answer is delivered by calling onRequestPermissionsResult with the request code
            // of the recorded request.
            screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, permissions, new int[]{answer});
            // Idles so that work the callback posted runs before the result code is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(answer == PackageManager.PERMISSION_GRANTED ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        }
    }
}
