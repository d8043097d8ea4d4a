/*
 * Stand-in for the Play services location API (com.google.android.gms.location), which needs Play
 * services on the device; this host has none. Only the members the app calls.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
