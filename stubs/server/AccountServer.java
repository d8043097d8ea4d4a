/*
 * Stand-in for the app's account server (the maker's, which can't be had). It serves the two
 * requests of com.lib.constants.Connection from a data file of accounts (stubs/accounts.txt):
 *
 *   POST /api/account  login, password, locale, imei
 *       {"result":"1000","tarfree":..,"apppass":..,"checkimei":..} for a known login and password
 *       (checkimei only when an IMEI is given), {"result":"1001"} otherwise.
 *   POST /api/device   login, password, imei, count, action
 *       the check code of the IMEI, as plain text.
 *
 * Check codes, one meaning each:
 *   1101  the device is known and in no account
 *   1102  the device is in the account of the given login
 *   1103  the device is in another account
 *   1104  the device is not registered on the server
 *   1105  the device is blocked
 *
 * Start: java -cp target/classes server.AccountServer <port> stubs/accounts.txt
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AccountServer {
    private static class Account {
        String password, tarfree, apppass;
        Set<String> imeis = new HashSet<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Set<String> free = new HashSet<>();
    private final Set<String> blocked = new HashSet<>();
    private final HttpServer server;

    public AccountServer(int port, String dataFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].equals("account") && f.length >= 5) {
                Account account = new Account();
                account.password = f[2];
                account.tarfree = f[3];
                account.apppass = f[4];
                for (int i = 5; i < f.length; i++) account.imeis.add(f[i]);
                accounts.put(f[1], account);
            } else if (f[0].equals("free") || f[0].equals("blocked")) {
                for (int i = 1; i < f.length; i++) (f[0].equals("free") ? free : blocked).add(f[i]);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/account", exchange -> {
            Map<String, String> form = readForm(exchange);
            Account account = login(form);
            String answer = account == null ? "{\"result\":\"1001\"}"
                    : "{\"result\":\"1000\",\"tarfree\":\"" + account.tarfree + "\",\"apppass\":\"" + account.apppass + "\""
                    + (form.get("imei").isEmpty() ? "" : ",\"checkimei\":" + check(form.get("imei"), account)) + "}";
            reply(exchange, answer);
        });
        server.createContext("/api/device", exchange -> {
            Map<String, String> form = readForm(exchange);
            reply(exchange, String.valueOf(check(form.get("imei"), login(form))));
        });
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Account login(Map<String, String> form) {
        Account account = accounts.get(form.getOrDefault("login", ""));
        return account != null && account.password.equals(form.get("password")) ? account : null;
    }

    private int check(String imei, Account own) {
        if (blocked.contains(imei)) return 1105;
        if (own != null && own.imeis.contains(imei)) return 1102;
        for (Account account : accounts.values())
            if (account.imeis.contains(imei)) return 1103;
        return free.contains(imei) ? 1101 : 1104;
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        form.putIfAbsent("imei", "");
        return form;
    }

    private static void reply(HttpExchange exchange, String answer) throws IOException {
        System.out.println(exchange.getRequestURI() + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(Integer.parseInt(args[0]), args[1]);
        server.start();
        System.out.println("Account server on 127.0.0.1:" + server.getPort());
    }
}
