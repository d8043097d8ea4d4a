/*
 * Static pass-through helpers that build platform notification, channel and locale-list objects
 * from their arguments, or forward one call to a given service or activity. No state is kept, so
 * calls may come in any order.
 */
package com.lib.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.LocaleList;

import com.app.rtt.gcm.FCMService;
import com.app.rtt.permissions.PermissionActivity;

import java.util.Locale;

public final class ApiHelper {

    public static void noop() {
    }

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        // The builder carries channelId, so notifications from it go to the channel with that id.
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static LocaleList createLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }

    /**
     * The raw Class parameter makes the result an untyped Object, which callers must cast.
     */
    public static Object getService(FCMService fcmService, Class type) {
        return fcmService.getSystemService(type);
    }

    public static void noop1() {
    }

    /**
     * Returns the activity's own answer for the permission named by key.
     */
    public static boolean shouldShowPermissionRationale(PermissionActivity permissionActivity, String key) {
        return permissionActivity.shouldShowRequestPermissionRationale(key);
    }

    public static void noop2() {
    }
}
