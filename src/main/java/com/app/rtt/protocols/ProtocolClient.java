package com.app.rtt.protocols;

import android.content.Context;

import com.lib.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A TCP connection to a tracking server that sends text packets, one a line, and reads one answer line for each. */
public abstract class ProtocolClient {
    private static final int TIMEOUT = 10000;

    protected final String Tag = getClass().getSimpleName();
    protected final Context context;
    private final String host;
    private final int port;
    private Socket socket;
    private BufferedReader reader;

    protected ProtocolClient(Context context, String host, int port) {
        this.context = context;
        this.host = host;
        this.port = port;
    }

    /** The open socket, or null when the server can't be reached. */
    public Socket openConnection() {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
            return socket;
        } catch (IOException e) {
            Logger.e(Tag, "Connection to " + host + ":" + port + " failed: " + e, true);
            closeConnection();
            return null;
        }
    }

    /** Sends one packet and returns the server's answer line, "" when there is none. */
    public String sendDataPacket(String packet) {
        try {
            OutputStream out = socket.getOutputStream();
            out.write((packet + "\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            String answer = reader.readLine();
            return answer == null ? "" : answer.trim();
        } catch (IOException e) {
            Logger.e(Tag, "Send failed: " + e, true);
            return "";
        }
    }

    public void closeConnection() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Logger.e(Tag, "Close failed: " + e, false);
        }
        socket = null;
    }
}
