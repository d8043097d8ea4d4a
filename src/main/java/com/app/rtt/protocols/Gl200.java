/*
 * Formats a fix into the GL200 text report, with a rolling counter shared by every Gl200 instance.
 */
package com.app.rtt.protocols;

import android.content.Context;
import android.location.Location;

import com.app.rtt.location.LocationData;

import java.util.Locale;

/** GL200: the fixed report (+RESP:GTFRI) of the device's text protocol. */
public class Gl200 extends ProtocolClient {
    private static int count = 0;

    public Gl200(Context context, String host, int port) {
        super(context, host, port);
    }

    /**
     * +RESP:GTFRI,version,imei,name,report id,report type,number,accuracy,speed,azimuth,altitude,
     * longitude,latitude,fix time,mcc,mnc,lac,cell id,reserved,battery,send time,count$
     */
    public String createDataPacket(String imei, LocationData data) {
        Location location = data.getLocation();
        String[] cell = data.getLbsInfo().split(",");
        // A four-part cell string becomes a zero-padded decimal mcc and mnc and a hex lac and cid,
        // e.g. "250,1,4660,22136" gives "0250,0001,1234,5678". Any other shape, including "" which
        // splits into one part, leaves the four fields empty.
        String lbs = cell.length == 4 ? String.format(Locale.US, "%04d,%04d,%04X,%04X", Integer.parseInt(cell[0]),
                Integer.parseInt(cell[1]), Integer.parseInt(cell[2]), Integer.parseInt(cell[3])) : ",,,";
        String time = data.formatTime("yyyyMMddHHmmss");
        // The mask keeps the count within 0..0xFFFF, the range of the four hex digits at the end,
        // so 0xFFFF plus one becomes 0.
        count = (count + 1) & 0xFFFF;
        return String.format(Locale.US, "+RESP:GTFRI,020102,%s,,0,0,1,%d,%.1f,%d,%.1f,%.6f,%.6f,%s,%s,00,,%s,%04X$",
                imei, data.getLocationType().equals("A") ? 1 : 0, location.getSpeed() * 3.6, Math.round(location.getBearing()),
                location.getAltitude(), location.getLongitude(), location.getLatitude(), time, lbs, time, count);
    }
}
