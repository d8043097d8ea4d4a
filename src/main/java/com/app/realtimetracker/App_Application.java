/*
 * Publishes the application as a static instance, set in onCreate, so that code without a context
 * can reach it, and builds the Room database of adaptive modes. The Room callback fills the
 * adaptive_modes table with the four MODES rows only when the database file is first created, so
 * later edits to MODES do not reach a database that already exists.
 */
package com.app.realtimetracker;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.app.rtt.settings.adaptive.AdaptiveDatabase;

public class App_Application extends Application {
    public static App_Application instance;

    private AdaptiveDatabase adaptiveDatabase;

    /** The shipped adaptive modes, slow to fast: name, angle, acceleration, speed, distance, time. */
    private static final Object[][] MODES = {
            {"mode_walk", 30, 0.5f, 0, 50, 120},
            {"mode_city", 25, 1.0f, 30, 150, 60},
            {"mode_road", 20, 1.5f, 60, 300, 45},
            {"mode_highway", 15, 2.0f, 90, 500, 30},
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        adaptiveDatabase = Room.databaseBuilder(this, AdaptiveDatabase.class, "adaptive.db")
                .addCallback(new RoomDatabase.Callback() {
                    @Override
                    public void onCreate(@NonNull SupportSQLiteDatabase db) {
                        // Each row must match the casts below: index 0 a String, 1 an Integer, 2 a
                        // Float, and 3 to 5 Integers; a mismatched entry throws ClassCastException
                        // while the database is being created.
                        for (Object[] mode : MODES) {
                            ContentValues values = new ContentValues();
                            values.put("name", (String) mode[0]);
                            values.put("angle", (Integer) mode[1]);
                            values.put("acceleration", (Float) mode[2]);
                            values.put("speed", (Integer) mode[3]);
                            values.put("distance", (Integer) mode[4]);
                            values.put("time", (Integer) mode[5]);
                            db.insert("adaptive_modes", SQLiteDatabase.CONFLICT_NONE, values);
                        }
                    }
                }).build();
    }

    public AdaptiveDatabase getAdaptiveDatabase() {
        return adaptiveDatabase;
    }
}
