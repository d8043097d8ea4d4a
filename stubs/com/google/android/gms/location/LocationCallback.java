/*
 * Stand-in for the Play services location API (com.google.android.gms.location), which needs Play
 * services on the device; this host has none. Only the members the app calls.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
