/*
 * Calls the ApiHelper wrappers at the Robolectric API level: a notification builder and channel, a
 * locale list, a system service lookup and a permission rationale query. Each result is compared
 * with the value passed in or with what the platform returns directly.
 */
package com.lib.service;

import static com.app.rtt.TestUtil.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.LocaleList;

import com.app.rtt.gcm.FCMService;
import com.app.rtt.permissions.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** The API-level wrappers. */
@RunWith(RobolectricTestRunner.class)
public class ApiHelperTest {

    @Test
    public void wrappersAnswerOnThisApiLevel() {
        // The builder must carry the given channel id into the built notification.
        assertEquals("track", ApiHelper.createNotificationBuilder(app(), "track").build().getChannelId());
        NotificationChannel channel = ApiHelper.createNotificationChannel("track", "Tracking", NotificationManager.IMPORTANCE_LOW);
        assertEquals("track", channel.getId());
        assertEquals("Tracking", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        // Order is kept: German first, two entries in all.
        LocaleList locales = ApiHelper.createLocaleList(new Locale[]{Locale.GERMAN, Locale.FRENCH});
        assertEquals(Locale.GERMAN, locales.get(0));
        assertEquals(2, locales.size());

        // A created FCMService serves as a real Context; the wrapper must return the same
        // NotificationManager instance that getSystemService gives.
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        assertSame(service.getSystemService(NotificationManager.class), ApiHelper.getService(service, NotificationManager.class));

        Intent intent = new Intent(app(), PermissionActivity.class).putExtra("permissions", new String[]{Manifest.permission.CAMERA});
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        // The rationale flag starts false and is then set on the shadow package manager, so the
        // wrapper is checked against both answers for the same permission.
        assertFalse(ApiHelper.shouldShowPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE));
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        assertTrue(ApiHelper.shouldShowPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE));
    }
}
