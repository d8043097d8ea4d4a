/*
 * Stand-in for the Play services location API (com.google.android.gms.location), which needs Play
 * services on the device; this host has none. Only the members the app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
