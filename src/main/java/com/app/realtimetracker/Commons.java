/*
 * Collects helpers shared by the screens. It applies the language chosen in preferences, either to
 * a new context or to the resources in place, reads the device IMEI, schedules the server control
 * broadcast, and reads the account's code. The language, the server control flag and the code all
 * come from the default shared preferences.
 */
package com.app.realtimetracker;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.preference.PreferenceManager;

import com.app.lgtlogin.LoginActivity;
import com.lib.customtools.CustomTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import com.lib.service.ApiHelper;

import java.util.Locale;

public class Commons {
    /** The app's language; empty follows the system. */
    public static final String PREF_LANGUAGE = "pref_language";
    public static final String ACTION_SERVER_CONTROL = "com.app.rtt.servercontrol";

    public static class ContextUtils {
        public static Context setLocale(Context context) {
            // Copies the configuration instead of changing it, so only the returned context uses
            // the app language and the passed one keeps its own.
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(appLocale(context));
            return context.createConfigurationContext(config);
        }
    }

    private static Locale appLocale(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_LANGUAGE, "");
        // An empty setting falls back to the system default; "de", for example, gives new
        // Locale("de"), and getCurrentLocale then returns "de".
        return language.length() == 0 ? Locale.getDefault() : new Locale(language);
    }

    public static void initLocale(Context context) {
        Locale locale = appLocale(context);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Unlike ContextUtils.setLocale, this changes the resources' own configuration in place;
        // from API 24 the locale is set as a one-item list.
        if (Build.VERSION.SDK_INT >= 24)
            config.setLocales(ApiHelper.createLocaleList(new Locale[]{locale}));
        else
            config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static String getCurrentLocale(Context context) {
        return appLocale(context).getLanguage();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null)
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static Intent get_login_form_params(Activity activity) {
        return new Intent(activity, LoginActivity.class);
    }

    /** A hosting user keeps the account on a monitoring platform other than the main one. */
    public static boolean isHostingUser(Context context) {
        String platform = WebApi.getMonitoringPlatform(context, "");
        return !platform.equals("") && !WebApi.equalMainDomain(platform);
    }

    public static String getImei(Activity activity) {
        // A missing READ_PHONE_STATE permission, a null id and a SecurityException all give "", so
        // callers test for "" rather than null.
        if (!CustomTools.check_permission(activity, Manifest.permission.READ_PHONE_STATE)) return "";
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String imei = Build.VERSION.SDK_INT >= 26 ? manager.getImei() : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    /** Keeps the server control alarm running while server control is on. */
    public static void check_servercontrol(Activity activity, SharedPreferences preferences, String tag) {
        // Passing 1 sets the next check one minute after this call; set() fires once, so another
        // call is needed for a later check.
        if (preferences.getBoolean("pref_server_control", false))
            startRemoteServerControlAlarm(activity.getApplicationContext(), 1, tag);
    }

    /** Schedules the server control check the given number of minutes from now. */
    public static void startRemoteServerControlAlarm(Context context, int minutes, String tag) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_SERVER_CONTROL).setPackage(context.getPackageName());
        // The same action and request code 0 make every call reuse one PendingIntent, so
        // AlarmManager.set replaces an earlier pending alarm instead of adding another one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // For example, 5 minutes gives 300000 ms after boot-relative now; the long literal keeps
        // the product in long arithmetic.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + minutes * 60000L, pendingIntent);
        Logger.i(tag, "Server control alarm in " + minutes + " min", true);
    }

    /**
     * The account's nine-digit code ("apppass"), one digit for each function it locks; the ninth
     * locks turning server control off.
     */
    public static class PincodeParams {
        private final String code;

        public PincodeParams(Context context) {
            code = PreferenceManager.getDefaultSharedPreferences(context).getString("apppass", "0");
        }

        public boolean isControlDeny() {
            // The default "0" is shorter than nine characters, so control is not denied;
            // "000000001" denies it and "000000000" does not.
            return code.length() >= 9 && code.charAt(8) != '0';
        }
    }
}
