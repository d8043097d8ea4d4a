package com.app.rtt.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** One fix with what the protocols send besides it. */
public class LocationData {
    private Location location;
    private int satellites;
    private long time;
    private int gpsStatus;
    private String lbsInfo = "";
    private String locationType = "A";

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getSatellites() {
        return satellites;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setGPSStatus(int gpsStatus) {
        this.gpsStatus = gpsStatus;
    }

    /** The serving cell as "mcc,mnc,lac,cid", or "" when there is none. */
    public String getLbsInfo() {
        return lbsInfo;
    }

    public void setLbsInfo(String lbsInfo) {
        this.lbsInfo = lbsInfo;
    }

    /** "A" for a valid fix, "V" for an invalid one, as in NMEA. */
    public String getLocationType() {
        return locationType;
    }

    public void setLocationType(String locationType) {
        this.locationType = locationType;
    }

    /** The fix time in UTC in the given pattern. */
    public String formatTime(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    /** A coordinate as NMEA writes it: degrees and minutes, then the hemisphere, e.g. "5544.6025,N". */
    public static String nmeaCoordinate(double value, boolean latitude) {
        double abs = Math.abs(value);
        int degrees = (int) abs;
        String hemisphere = latitude ? (value < 0 ? "S" : "N") : (value < 0 ? "W" : "E");
        return String.format(Locale.US, latitude ? "%02d%07.4f,%s" : "%03d%07.4f,%s", degrees, (abs - degrees) * 60, hemisphere);
    }

    /** The fix as an NMEA RMC sentence with its checksum. */
    public String getGprmc() {
        String body = String.format(Locale.US, "GPRMC,%s,%s,%s,%s,%.2f,%.2f,%s,,,A", formatTime("HHmmss.SSS"), locationType,
                nmeaCoordinate(location.getLatitude(), true), nmeaCoordinate(location.getLongitude(), false),
                location.getSpeed() * 3.6 / 1.852, location.getBearing(), formatTime("ddMMyy"));
        int checksum = 0;
        for (char c : body.toCharArray()) checksum ^= c;
        return String.format(Locale.US, "$%s*%02X", body, checksum);
    }
}
