/*
 * Stand-in for the tracking server that server 2 points at. It reads the packets of the four
 * protocols the app sends (Wialon IPS 1.1 and 2.0, MT60, TK102, GL200), one a line, answers each
 * from what it read, and prints every record it accepted:
 *
 *   Wialon  #L#  #AL#1 for the password it was started with, #AL#01 for another, #AL#10 for a bad CRC
 *           #D#  #AD#1 when the record parses after a login, #AD#-1 otherwise
 *           #B#  #AB#<number of records that parse>, #AB# without a login or with a bad CRC
 *   MT60, TK102  DATA ACCEPT when the RMC sentence in it parses, DATA REFUSED otherwise
 *   GL200   +SACK:<count>$ when the GTFRI report parses, +SACK:ERROR$ otherwise
 *
 * Start: java -cp target/classes server.TrackerServer <port> <wialon password>
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerServer {
    private static final String WIALON_RECORD = "\\d{6};\\d{6};\\d{4}\\.\\d+;[NS];\\d{5}\\.\\d+;[EW];\\d+;\\d+;-?\\d+;\\d+;[^;]*;[^;]*;[^;]*;[^;]*;[^;]*;[^;]*";

    /** The logins and records accepted so far, each after its protocol's name. */
    public final List<String> records = new CopyOnWriteArrayList<>();
    private final String password;
    private final ServerSocket serverSocket;

    public TrackerServer(int port, String password) throws IOException {
        this.password = password;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
             PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
            String version = null; // the Wialon version of the login, null before one is taken
            for (String line; (line = in.readLine()) != null; ) {
                String answer;
                if (line.startsWith("#L#")) {
                    String[] f = line.substring(3).split(";", -1);
                    boolean v2 = f[0].equals("2.0");
                    String body = v2 ? line.substring(3, line.lastIndexOf(';') + 1) : "";
                    if (v2 && (f.length != 4 || !crc16(body).equals(f[3]))) answer = "#AL#10";
                    else if (f.length < 2 || !f[v2 ? 2 : 1].equals(password)) answer = "#AL#01";
                    else {
                        version = v2 ? "2.0" : "1.1";
                        answer = accept("Wialon login", f[v2 ? 1 : 0], true) ? "#AL#1" : "";
                    }
                } else if (line.startsWith("#D#")) {
                    String record = body(line, "2.0".equals(version), ';');
                    answer = version != null && record != null && accept("Wialon", record, record.matches(WIALON_RECORD)) ? "#AD#1" : "#AD#-1";
                } else if (line.startsWith("#B#")) {
                    String box = body(line, "2.0".equals(version), '|');
                    int count = 0;
                    if (version != null && box != null)
                        for (String record : box.split("\\|"))
                            if (accept("Wialon", record, record.matches(WIALON_RECORD))) count++;
                    answer = "#AB#" + (version != null && box != null ? count : "");
                } else if (line.startsWith("+RESP:GTFRI,")) {
                    String[] f = line.split(",", -1);
                    boolean ok = f.length == 22 && f[2].matches("\\d{15}") && f[11].matches("-?\\d+\\.\\d+")
                            && f[12].matches("-?\\d+\\.\\d+") && f[13].matches("\\d{14}") && f[21].matches("[0-9A-F]{4}\\$");
                    answer = accept("GL200", line, ok) ? "+SACK:" + f[21] : "+SACK:ERROR$";
                } else if (line.contains(",$GPRMC,")) {
                    answer = accept("MT60", line, rmcValid(line)) ? "DATA ACCEPT" : "DATA REFUSED";
                } else {
                    answer = accept("TK102", line, line.contains(",imei:") && rmcValid(line)) ? "DATA ACCEPT" : "DATA REFUSED";
                }
                out.print(answer + "\r\n");
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("connection closed: " + e);
        }
    }

    /** The packet without its type, and in version 2.0 without its CRC, which must match; null when it does not. */
    private static String body(String line, boolean v2, char separator) {
        String body = line.substring(3);
        if (!v2) return body;
        int end = body.lastIndexOf(separator) + 1;
        if (end == 0 || !crc16(body.substring(0, end)).equals(body.substring(end))) return null;
        return body.substring(0, separator == ';' ? end - 1 : end);
    }

    private boolean accept(String protocol, String record, boolean ok) {
        if (ok) {
            records.add(protocol + " " + record);
            System.out.println(protocol + " " + record);
        }
        return ok;
    }

    /** Whether the line holds an RMC sentence with a valid fix, its fields and a matching checksum. */
    private static boolean rmcValid(String line) {
        int start = line.indexOf("GPRMC,");
        int star = line.indexOf('*', Math.max(start, 0));
        if (start < 0 || star < 0 || star + 3 > line.length()) return false;
        int checksum = 0;
        for (char c : line.substring(start, star).toCharArray()) checksum ^= c;
        String[] f = line.substring(start, star).split(",", -1);
        return String.format("%02X", checksum).equals(line.substring(star + 1, star + 3)) && f.length == 13 && f[2].equals("A")
                && f[3].matches("\\d{4}\\.\\d+") && f[5].matches("\\d{5}\\.\\d+") && f[9].matches("\\d{6}");
    }

    private static String crc16(String text) {
        int crc = 0;
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc >>> 1) ^ ((crc & 1) * 0xA001);
        }
        return String.format("%04X", crc);
    }

    public static void main(String[] args) throws IOException {
        TrackerServer server = new TrackerServer(Integer.parseInt(args[0]), args[1]);
        server.start();
        System.out.println("Tracker server on 127.0.0.1:" + server.getPort());
    }
}
