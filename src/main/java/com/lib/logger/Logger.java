/*
 * Each level method logs through android.util.Log and then calls write. When file output is asked
 * for and the application instance exists, write appends a timestamped line to log.txt in the
 * app's files directory.
 */
package com.lib.logger;

import android.util.Log;

import com.app.realtimetracker.App_Application;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes to the system log; a message marked for the file is also appended to the app's log file.
 */
public class Logger {

    public static void v(String tag, String message, boolean toFile) {
        Log.v(tag, message);
        write("V", tag, message, toFile);
    }

    public static void i(String tag, String message, boolean toFile) {
        Log.i(tag, message);
        write("I", tag, message, toFile);
    }

    public static void e(String tag, String message, boolean toFile) {
        Log.e(tag, message);
        write("E", tag, message, toFile);
    }

    /**
     * Synchronized so that lines written from several threads do not interleave; before the
     * application instance is set, file output is skipped.
     */
    private static synchronized void write(String level, String tag, String message, boolean toFile) {
        if (!toFile || App_Application.instance == null) return;
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // The file is opened in append mode and closed again after every line.
        try (FileWriter writer = new FileWriter(new File(App_Application.instance.getFilesDir(), "log.txt"), true)) {
            writer.write(time + " " + level + "/" + tag + ": " + message + "\n");
        } catch (IOException e) {
            Log.e(tag, "log file error", e);
        }
    }
}
