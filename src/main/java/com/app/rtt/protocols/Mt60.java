package com.app.rtt.protocols;

import android.content.Context;

import com.app.rtt.location.LocationData;

/** MT60: the fix as an NMEA RMC sentence between the device's identity and the event; the server answers "DATA ACCEPT". */
public class Mt60 extends ProtocolClient {

    public Mt60(Context context, String host, int port) {
        super(context, host, port);
    }

    /** id,imei,command,$GPRMC...*CS,satellites,event */
    public String createDataPacket(String id, String imei, String command, LocationData data, String event) {
        return id + "," + imei + "," + command + "," + data.getGprmc() + "," + data.getSatellites() + "," + event;
    }
}
