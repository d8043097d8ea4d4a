/*
 * Stand-in for the Play services location API (com.google.android.gms.location), which needs Play
 * services on the device; this host has none. Only the members the app calls.
 */
package com.google.android.gms.location;

/**
 * The interval is the one LocationManager takes; it has no fastest interval, and the stand-in
 * uses both platform providers whatever the priority.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval;

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public LocationRequest setFastestInterval(long fastestInterval) {
        return this;
    }

    long getInterval() {
        return interval;
    }
}
