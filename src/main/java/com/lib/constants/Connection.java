/*
 * Sends form-encoded POST requests to the user's monitoring platform on worker threads and returns
 * each answer body to a callback on the main thread. Request holds the path and field names, and
 * each subclass fixes them for the account or device endpoint; callers set the values through
 * setParams, set delegate and then start the thread. Account is a plain holder for a checkimei
 * code.
 */
package com.lib.constants;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Requests to the account server, which is the monitoring platform the user set.
 */
public class Connection {
    private static final String Tag = "Connection";

    public interface AsyncResponse {
        void processFinish(String output);
    }

    /** The cached answer of the account request. */
    public static class Account {
        private int checkimei;

        public int getCheckimei() {
            return checkimei;
        }

        public void setCheckimei(int checkimei) {
            this.checkimei = checkimei;
        }
    }

    /**
     * Posts its form to a path of the account server and hands the answer's body, or "" when the
     * request fails, to the delegate on the main thread.
     */
    public abstract static class Request extends Thread {
        /**
         * Read on the main thread only after the request ends, so it may be set any time before
         * start; when it is null the answer is dropped.
         */
        public AsyncResponse delegate;
        private final Context context;
        private final String path;
        private final String[] names;
        /**
         * Needs one value per name before start, as run reads values[i] for each name; a null
         * value makes the encoding throw, which run handles like a failed request.
         */
        private String[] values;

        Request(Context context, String path, String... names) {
            this.context = context;
            this.path = path;
            this.names = names;
        }

        void setValues(String... values) {
            this.values = values;
        }

        @Override
        public void run() {
            String answer = "";
            try {
                String platform = WebApi.getMonitoringPlatform(context, WebApi.MAIN_DOMAIN);
                URL url = new URL((platform.contains("://") ? platform : "http://" + platform) + path);
                StringBuilder form = new StringBuilder();
                for (int i = 0; i < names.length; i++)
                    form.append(i == 0 ? "" : "&").append(names[i]).append('=').append(URLEncoder.encode(values[i], "UTF-8"));

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Any status other than 200 leaves the answer empty, the same as a network error.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[4096];
                        // Copies until read returns -1 at the end of the stream; surrounding
                        // whitespace is trimmed afterwards.
                        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                        answer = body.toString("UTF-8").trim();
                    }
                }
                connection.disconnect();
            } catch (Exception e) {
                Logger.e(Tag, "Request " + path + " failed: " + e, true);
            }
            String result = answer;
            // The answer is posted in every case, "" after any failure, so a caller sees an empty
            // body and a failed request alike.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (delegate != null) delegate.processFinish(result);
            });
        }
    }

    public static class TaskAccountInfoThread extends Request {
        public TaskAccountInfoThread(Context context) {
            super(context, "/api/account", "login", "password", "locale", "imei");
        }

        public void setParams(String login, String password, String locale, String imei) {
            setValues(login, password, locale, imei);
        }
    }

    public static class TaskAddDeviceThread extends Request {
        public TaskAddDeviceThread(Context context) {
            super(context, "/api/device", "login", "password", "imei", "count", "action");
        }

        public void setParams(String login, String password, String imei, String count, String action) {
            setValues(login, password, imei, count, action);
        }
    }
}
