/*
 * Builds the TK102 report line around the fix's RMC sentence.
 */
package com.app.rtt.protocols;

import android.content.Context;

import com.app.rtt.location.LocationData;

import java.util.Locale;

/** TK102: the device's SMS-style report over TCP; the server answers "DATA ACCEPT". */
public class Tk102 extends ProtocolClient {

    public Tk102(Context context, String host, int port) {
        super(context, host, port);
    }

    /** yyMMddHHmmss,phone,GPRMC,...*CS,F,,imei:IMEI,satellites,altitude */
    public String createDataPacket(String imei, LocationData data, String phone) {
        // substring(1) removes the sentence's leading "$". A valid fix ("A") is marked F and any
        // other L, and the altitude has one decimal place.
        return String.format(Locale.US, "%s,%s,%s,%s,,imei:%s,%d,%.1f", data.formatTime("yyMMddHHmmss"), phone,
                data.getGprmc().substring(1), data.getLocationType().equals("A") ? "F" : "L", imei,
                data.getSatellites(), data.getLocation().getAltitude());
    }
}
