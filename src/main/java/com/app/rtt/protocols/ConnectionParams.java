/*
 * Reads and writes the two servers' settings, each under its own key in the default shared
 * preferences, and every setter stores its change with apply(). Server 1 keeps only an index into
 * the server1_ip array, which getServerName turns back into an address; server 2 keeps its address
 * as typed text. Missing keys read as 0, "" or false.
 */
package com.app.rtt.protocols;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.realtimetracker.R;

/**
 * The servers' settings, kept in the default preferences. Server 1 is chosen from a list, whose
 * addresses and descriptions are two string arrays of the same length; server 2 is typed.
 */
public class ConnectionParams {
    public enum ServerType {PRIMARY, SECONDARY}

    private final Context context;
    private final SharedPreferences preferences;

    public ConnectionParams(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String[] getServerIpArray() {
        return context.getResources().getStringArray(R.array.server1_ip);
    }

    public String[] getServerDescArray() {
        return context.getResources().getStringArray(R.array.server1_desc);
    }

    public String getServerName(ServerType type) {
        // The stored index must lie inside server1_ip, or the array access throws
        // ArrayIndexOutOfBoundsException; with no index saved, 0 selects the first listed address.
        return type == ServerType.PRIMARY ? getServerIpArray()[preferences.getInt("server1_addr", 0)] : getSecondaryServer();
    }

    public void setPrimaryServer(int index) {
        // apply() writes to disk later, but a read from the same preferences straight afterwards
        // already sees the new value.
        preferences.edit().putInt("server1_addr", index).apply();
    }

    public void setPrimaryProtocol(int protocol) {
        preferences.edit().putInt("server1_protocol", protocol).apply();
    }

    public void setPrimaryPort(String port) {
        preferences.edit().putString("server1_port", port).apply();
    }

    public String getPrimaryImei() {
        // LoginActivity sends this same "pref_imei" key with its account request, so changing
        // server 1's IMEI changes what that request sends.
        return preferences.getString("pref_imei", "");
    }

    public void setPrimaryImei(String imei) {
        preferences.edit().putString("pref_imei", imei).apply();
    }

    public String getSecondaryServer() {
        return preferences.getString("server2_addr", "");
    }

    public void setSecondaryServer(String server) {
        preferences.edit().putString("server2_addr", server).apply();
    }

    public int getSecondaryProtocol() {
        return preferences.getInt("server2_protocol", 0);
    }

    public void setSecondaryProtocol(int protocol) {
        preferences.edit().putInt("server2_protocol", protocol).apply();
    }

    public String getSecondaryPort() {
        return preferences.getString("server2_port", "");
    }

    public void setSecondaryPort(String port) {
        preferences.edit().putString("server2_port", port).apply();
    }

    public String getSecondaryImei() {
        return preferences.getString("pref_imei2", "");
    }

    public void setSecondaryImei(String imei) {
        preferences.edit().putString("pref_imei2", imei).apply();
    }

    public boolean isSecondaryServerEnable() {
        return preferences.getBoolean("server2_enabled", false);
    }

    public void setSecondaryServerEnable(boolean enable) {
        preferences.edit().putBoolean("server2_enabled", enable).apply();
    }

    /** 0 is Wialon IPS 1.1, 1 is 2.0. */
    public int getWialonProtocolVersion() {
        // Wialon reads this once in its constructor, so a change reaches only clients created
        // afterwards.
        return preferences.getInt("wialon_version", 0);
    }

    public void setWialonProtocolVersion(int version) {
        preferences.edit().putInt("wialon_version", version).apply();
    }

    public String getWialonPassword() {
        return preferences.getString("wialon_password", "");
    }

    public void setWialonPassword(String password) {
        preferences.edit().putString("wialon_password", password).apply();
    }
}
