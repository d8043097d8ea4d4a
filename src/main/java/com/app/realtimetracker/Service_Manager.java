/*
 * Tells whether any entry in the ActivityManager's list of running services matches both the
 * package name and the class name. From Android 8.0 that list holds only the caller's own
 * services.
 */
package com.app.realtimetracker;

import android.app.ActivityManager;
import android.content.Context;

public class Service_Manager {

    /** Whether that service of that package is among the running services. */
    public static boolean isServiceRunning(Context context, String packageName, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getPackageName().equals(packageName) && info.service.getClassName().equals(className))
                return true;
        }
        return false;
    }
}
