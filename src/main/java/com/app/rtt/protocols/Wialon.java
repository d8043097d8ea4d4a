package com.app.rtt.protocols;

import android.content.Context;
import android.location.Location;

import com.app.rtt.location.LocationData;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Wialon IPS, version 1.1 or 2.0 as set for server 2. Version 2.0 ends the login, data and box
 * packets with a CRC16 of their body.
 */
public class Wialon extends ProtocolClient {
    /** The data result of a registered record; the protocol's error codes are -1, 0 and 10 to 16. */
    public static final int DATA_ACCEPTED = 6;

    private final boolean version2;

    public Wialon(Context context, String host, int port) {
        super(context, host, port);
        version2 = new ConnectionParams(context).getWialonProtocolVersion() == 1;
    }

    /**
     * One record: date;time;lat;N;lon;E;speed;course;height;sats;hdop;inputs;outputs;adc;ibutton;params.
     * Empty inputs, outputs and ibutton are sent as NA.
     */
    public String createDataPacket(LocationData data, String inputs, String outputs, String adc, String ibutton, ArrayList<String> params) {
        Location location = data.getLocation();
        return String.format(Locale.US, "%s;%s;%s;%s;%d;%d;%d;%d;NA;%s;%s;%s;%s;%s",
                data.formatTime("ddMMyy"), data.formatTime("HHmmss"),
                LocationData.nmeaCoordinate(location.getLatitude(), true).replace(',', ';'),
                LocationData.nmeaCoordinate(location.getLongitude(), false).replace(',', ';'),
                Math.round(location.getSpeed() * 3.6), Math.round(location.getBearing()), Math.round(location.getAltitude()),
                data.getSatellites(), orNa(inputs), orNa(outputs), adc, orNa(ibutton), String.join(",", params));
    }

    private static String orNa(String value) {
        return value.length() == 0 ? "NA" : value;
    }

    /** CRC-16 (polynomial 0xA001) of the text, in four hex digits. */
    static String crc16(String text) {
        int crc = 0;
        for (char c : text.toCharArray()) {
            crc ^= c;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return String.format("%04X", crc);
    }

    public String sendLoginPacket(String imei, String password) {
        String body = version2 ? "2.0;" + imei + ";" + password + ";" : imei + ";" + password;
        return super.sendDataPacket("#L#" + body + (version2 ? crc16(body) : ""));
    }

    @Override
    public String sendDataPacket(String record) {
        return super.sendDataPacket("#D#" + record + (version2 ? ";" + crc16(record + ";") : ""));
    }

    /** Records joined by "|"; in version 2.0 the caller ends them with "|" and the CRC follows. */
    public String sendBoxPacket(String records) {
        return super.sendDataPacket("#B#" + records + (version2 ? crc16(records) : ""));
    }

    /** 1 when the server took the login. */
    public int getLoginResult(String answer) {
        return answer.equals("#AL#1") ? 1 : 0;
    }

    /** DATA_ACCEPTED when the server registered the record, else its error code, -1 when it gave none. */
    public int getDataResult(String answer) {
        try {
            int code = answer.startsWith("#AD#") ? Integer.parseInt(answer.substring(4)) : -1;
            return code == 1 ? DATA_ACCEPTED : code;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The number of records the server took, -1 when it refused the box. */
    public int getBoxResult(String answer) {
        try {
            return answer.startsWith("#AB#") ? Integer.parseInt(answer.substring(4)) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
