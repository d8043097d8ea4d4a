package com.lib.customtools;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.Commons;
import com.app.realtimetracker.R;

/**
 * The monitoring platform: the server that holds the user's account. The user may point the app
 * at another platform than the main one under the preference "monitoring_platform".
 */
public class WebApi {
    public static final String PREF_MONITORING_PLATFORM = "monitoring_platform";
    /** The main platform; this build has none of its own, so it is this machine. */
    public static final String MAIN_DOMAIN = "localhost";

    /** The platform address the user set (host, host:port or a URL), else def. */
    public static String getMonitoringPlatform(Context context, String def) {
        String platform = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_MONITORING_PLATFORM, "");
        return platform.trim().length() == 0 ? def : platform.trim();
    }

    /** Whether the address names the main platform, whatever its scheme, port or path. */
    public static boolean equalMainDomain(String address) {
        return address.replaceFirst("^[a-zA-Z]+://", "").split("[:/]")[0].equalsIgnoreCase(MAIN_DOMAIN);
    }

    /** The name shown in the login caption: the platform the user set, else the main platform's. */
    public static String getMonitoringPlatformName(Context context) {
        return Commons.isHostingUser(context) ? getMonitoringPlatform(context, "") : context.getString(R.string.main_platform_name);
    }
}
