/*
 * Decides which incoming GPS fixes become track points, and which stored adaptive mode supplies
 * the thresholds for that decision. loadAdaptiveModes reads the modes from the database on a
 * background thread and makes the first one current. Each setLocation call measures bearing change
 * and distance against a reference fix and collects speed samples. Every five minutes of fix time,
 * the average speed picks a new mode, which is reported to the listener and broadcast. Callers
 * then ask isAccepted, which clears the reference fix when it says yes, so the next fix re-anchors
 * the measurements.
 */
package com.app.rtt.settings.adaptive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.App_Application;
import com.google.gson.Gson;
import com.lib.logger.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdaptiveHandler {
    private final String Tag = this.getClass().getName();

    private final Context context;
    /**
     * Filled from the loader thread while other methods iterate it; the copy-on-write list lets
     * those loops run over a snapshot.
     */
    private final List<AdaptiveMode> list;

    private OnAdaptiveModeChanged onAdaptiveModeChanged;

    /**
     * Speeds in km/h gathered since the current five-minute window began; emptied after each mode
     * check that had samples.
     */
    private final ArrayList<Double> speedList;
    private Location location;
    /**
     * Reference fix for angle and distance: once cleared by isAccepted, the next setLocation fills
     * it with the fix that was current, which is the accepted one.
     */
    private Location oldLocation;
    /**
     * Fix time in milliseconds at which the current averaging window began; 0 means no window has
     * started yet.
     */
    private long modeTime = 0;
    /**
     * Bearing change in degrees, folded into 0 to 180; isAccepted does not reset it.
     */
    private int angleDifference = 0;
    private float acceleration = 0;
    /**
     * Distance from oldLocation in whole metres, rounded up; reset to 0 after each accepted point.
     */
    private int localDistance = 0;
    private final SharedPreferences preferences;
    private AdaptiveMode currentMode;


    public AdaptiveHandler(Context context) {
        this.context = context;
        this.list = new CopyOnWriteArrayList<>();
        this.speedList = new ArrayList<>();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        firststart = true;
    }

    /**
     * True until isAccepted first accepts, so the first call that passes its null checks is
     * accepted whatever the thresholds say.
     */
    private boolean firststart;

    public boolean isAdaptiveModeEnabled() {
        // A missing preference reads as "0", so adaptive collection counts as enabled by default.
        String mode = preferences.getString("pref_sbor_type", "0");
        return mode.equals("0");
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        // Only replaces the reference after isAccepted has cleared it; otherwise measurements keep
        // running from the same anchor across several fixes.
        if (oldLocation == null) {
            oldLocation = this.location;
        }
        this.location = location;

        // Modes arrive asynchronously, so until loading finishes, or when the table is empty,
        // fixes are stored but no angle, distance or speed samples are taken.
        if (currentMode == null || list.size() == 0) {
            Logger.v(Tag, "Check current adaptive mode on conformity was failure. Modes is null.", false);
        } else {
            Logger.v(Tag, "Check current adaptive mode on conformity", true);
            checkAdaptiveMode();
        }
    }

    public void setAcceleration(float acceleration) {
        this.acceleration = acceleration;
    }

    public AdaptiveMode getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(AdaptiveMode currentMode) {
        this.currentMode = currentMode;
    }

    /**
     * Returns whether the current fix should be saved as a track point; the first block only logs
     * which rule fired, and the second applies the same test and resets state.
     */
    public boolean isAccepted() {

        // The very first fix leaves oldLocation null, so at least two setLocation calls are needed
        // before anything is accepted.
        if (oldLocation == null || location == null || currentMode == null)
            return false;

        // getSpeed is in m/s; times 3.6 gives km/h to compare with the mode speed, e.g. 10 m/s is
        // 36 km/h.
        if (angleDifference > currentMode.getAngle() && acceleration > currentMode.getAcceleration() && location.getSpeed() * 3.6 > currentMode.getSpeed()) {
            Logger.i(Tag, "Save track point adaptive. Speed:" + Math.round(location.getSpeed() * 3.6) + "; acceleration:" + acceleration + "; angle:" + Math.round(location.getBearing()) + "; difference:" + angleDifference + "; distance:" + localDistance + "; time:" + (location.getTime() - oldLocation.getTime()) / 1000, true);
        } else {
            if (localDistance > currentMode.getDistance()) {
                Logger.i(Tag, "Save track point distance. Speed:" + Math.round(location.getSpeed() * 3.6) + "; acceleration:" + acceleration + "; angle:" + Math.round(location.getBearing()) + "; difference:" + angleDifference + "; distance:" + localDistance + "; time:" + (location.getTime() - oldLocation.getTime()) / 1000, true);
            } else {
                if (firststart) {
                    Logger.i(Tag, "Save track point first. Speed:" + Math.round(location.getSpeed() * 3.6) + "; acceleration:" + acceleration + "; angle:" + Math.round(location.getBearing()) + "; difference:" + angleDifference, true);

                }
            }
        }

        // Accepts when angle, acceleration and speed all exceed the mode, or when distance alone
        // does, or on first start; with a mode distance of 100, a 101 m gap is enough without any
        // turn.
        if (angleDifference > currentMode.getAngle() && acceleration > currentMode.getAcceleration() && location.getSpeed() * 3.6 > currentMode.getSpeed() || localDistance > currentMode.getDistance() || firststart) {
            localDistance = 0;
            // Clearing the reference makes the next setLocation anchor measurements at this
            // accepted fix.
            oldLocation = null;
            firststart = false;
            return true;
        }


        return false;
    }

    /**
     * Runs on each fix once modes are loaded: it updates angle and distance from the reference,
     * re-chooses the mode at five-minute intervals from the average speed, then records this fix's
     * speed.
     */
    private void checkAdaptiveMode() {

        if (location != null && oldLocation != null) {
            // Example: bearings 350 and 10 give 340, which the fold below turns into 20.
            angleDifference = (int) Math.abs(location.getBearing() - oldLocation.getBearing());
            // Rounded up to whole metres, so 12.1 m becomes 13.
            localDistance = new BigDecimal(location.distanceTo(oldLocation)).setScale(0, RoundingMode.UP).intValue();
        }
        // get angle greater 180 or less 180 degree.
        if (angleDifference > 180) {
            angleDifference = (360 - angleDifference);
        }
        Logger.v(Tag, "Speed:" + Math.round(location.getSpeed() * 3.6) + "; acceleration:" + currentMode.acceleration + "; angle:" + Math.round(location.getBearing()) + "; difference of angle:" + angleDifference, true);

        // define start time for mode changing.
        if (modeTime == 0) {
            // Location times are in milliseconds; the first measured fix opens the window.
            modeTime = location.getTime();
        }

        // every 5 minute check an adaptive mode changing.
        if (location.getTime() - modeTime >= 5 * 60 * 1000) {

            // if speed list not empty
            if (speedList.size() != 0) {

                // get average speed and search the lowest difference between average speed and adaptive mode.
                double avgSpeed = getAvgSpeed();
                AdaptiveMode mode = null;

                if (list != null) {
                    // Among modes whose speed is below the average, picks the one closest to it,
                    // which is the highest such threshold. For example, modes at 0, 20 and 60 km/h
                    // with an average of 35 select 20. If no mode is below the average, mode stays
                    // null and nothing changes.
                    double lowestDifference = 10000;
                    for (AdaptiveMode m : list) {
                        if (avgSpeed > m.getSpeed()) {
                            if (lowestDifference > Math.abs(m.getSpeed() - avgSpeed)) {
                                lowestDifference = Math.abs(m.getSpeed() - avgSpeed);
                                mode = m;
                            }
                        }
                    }

                    // Comparing ids means reselecting the current mode neither notifies nor
                    // broadcasts.
                    if (mode != null && mode.getId() != currentMode.getId()) {
                        currentMode = mode;
                        Logger.v(Tag, "Adaptive mode was changed. Average speed: " + avgSpeed + "Adaptive mode name is " + currentMode.getName(context) + "\nAngle: " + currentMode.getAngle() + "\nAcceleration: " + currentMode.getAcceleration() + "\nSpeed: " + currentMode.getSpeed() + "\nTime: " + currentMode.getTime() + "\nDistance: " + currentMode.getDistance(), true);
                        if (onAdaptiveModeChanged != null) {
                            onAdaptiveModeChanged.onModeChanged(currentMode);
                        }

                        // The broadcast is limited to this app's package; receivers get mode 0 and
                        // the new mode serialized as JSON.
                        Intent intent = new Intent();
                        intent.setAction("com.app.rtt.changemode");
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("mode", 0);

                        if (currentMode != null) {
                            intent.putExtra("adaptive_mode", new Gson().toJson(currentMode));
                        }

                        context.sendBroadcast(intent);
                    } else {
                        Logger.v(Tag, "Adaptive mode not changed. Average speed: " + avgSpeed + "Adaptive mode name is " + currentMode.getName(context) + "\nAngle: " + currentMode.getAngle() + "\nAcceleration: " + currentMode.getAcceleration() + "\nSpeed: " + currentMode.getSpeed() + "\nTime: " + currentMode.getTime() + "\nDistance: " + currentMode.getDistance(), true);

                    }
                }

                // clear speed list. Start using.
                speedList.clear();
            }
            // The window restarts even when no speed was collected, so an idle stretch does not
            // merge into the next average.
            modeTime = location.getTime();
        }

        // add speed of track point to list
        if (location.getSpeed() * 3.6 > 1) {
            // Samples above 1 km/h are always kept; the else branch keeps 0 to 1 km/h only while
            // acceleration is positive, so zero speed never enters the average.
            speedList.add(location.getSpeed() * 3.6);
        } else if ((location.getSpeed() * 3.6 > 0) && (location.getSpeed() * 3.6 <= 1) && acceleration > 0) {
            speedList.add(location.getSpeed() * 3.6);
        }
    }


    /**
     * Mean of speedList; it is only called when the list is non-empty, so the division never sees
     * a zero size.
     */
    private double getAvgSpeed() {
        double speed = 0;

        for (Double l : speedList) {
            speed += l;
        }
        speed = speed / speedList.size();

        return speed;
    }

    public void setOnAdaptiveModeChanged(OnAdaptiveModeChanged onAdaptiveModeChanged) {
        this.onAdaptiveModeChanged = onAdaptiveModeChanged;
    }

    public void loadAdaptiveModes() {
        // A null database or DAO skips loading and leaves the handler without modes.
        AdaptiveDatabase adaptiveDatabase = App_Application.instance.getAdaptiveDatabase();
        AdaptiveDao adaptiveDao = adaptiveDatabase != null ? adaptiveDatabase.adaptiveDao() : null;

        if (adaptiveDao != null) {
            new Thread(() -> {
                Logger.v(Tag, "Start thread to load adaptive modes.", false);
                List<AdaptiveMode> modes = adaptiveDao.getAll();
                if (modes != null) {
                    // Appends to whatever the list already holds; the first entry then becomes the
                    // current mode.
                    list.addAll(modes);
                    Logger.v(Tag, "Loading completed. Count of modes: " + (list != null ? list.size() : "null"), false);

                    if (list.size() != 0) {
                        currentMode = list.get(0);
                    }

                }
            }).start();
        }
    }

    /**
     * Largest mode time multiplied by 1000, or 0 with no modes; times of 30 and 120 give 120000.
     */
    public int getMaxTime() {
        int max = 0;
        if (list != null) {
            for (AdaptiveMode mode : list) {
                max = Math.max(max, mode.time);
            }
        }
        return max * 1000;
    }

}
