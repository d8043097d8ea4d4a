/*
 * Keeps undelivered records in a private SQLite database, in tables named after the server number
 * and protocol name. Each method opens the database, does one job, and closes it through
 * try-with-resources. A caller creates the table, reads the rows in id order, and then deletes the
 * rows it passes back by id. Reads and deletes on a missing table give empty results instead of
 * errors.
 */
package com.app.rtt.protocols;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.app.realtimetracker.App_Application;

import java.util.ArrayList;
import java.util.List;

/**
 * Records not yet delivered to a server, one table per server and protocol, e.g. cache_2_wialon.
 * A table that does not exist counts as empty.
 */
public class ProtocolCache {
    public static final String DATABASE = "protocol_cache.db";

    public static class Cache {
        public int id;
        public String data;

        public Cache(int id, String data) {
            this.id = id;
            this.data = data;
        }
    }

    private static SQLiteDatabase open() {
        // Relies on App_Application.instance, so it works only after the application's onCreate
        // has run.
        return App_Application.instance.openOrCreateDatabase(DATABASE, Context.MODE_PRIVATE, null);
    }

    private static String table(int server, String protocol) {
        // The name goes into SQL as plain text, so protocol must be a valid identifier; server 2
        // and "wialon", for example, give cache_2_wialon.
        return "cache_" + server + "_" + protocol;
    }

    public static void createCacheTable(int server, String protocol) {
        try (SQLiteDatabase db = open()) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table(server, protocol) + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
        }
    }

    public static int getCacheCount(int server, String protocol) {
        try (SQLiteDatabase db = open(); Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table(server, protocol), null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (SQLiteException e) {
            // A missing table makes the query throw SQLiteException, which is reported as a count
            // of 0.
            return 0;
        }
    }

    public static ArrayList<Cache> getAllCacheItems(int server, String protocol) {
        ArrayList<Cache> items = new ArrayList<>();
        try (SQLiteDatabase db = open(); Cursor cursor = db.rawQuery("SELECT id, data FROM " + table(server, protocol) + " ORDER BY id", null)) {
            while (cursor.moveToNext())
                items.add(new Cache(cursor.getInt(0), cursor.getString(1)));
        } catch (SQLiteException e) {
            // If reading fails partway, the rows read so far are dropped, so the caller gets
            // either every row or none.
            items.clear();
        }
        return items;
    }

    public static void deleteCacheItems(int server, String protocol, List<Cache> items) {
        try (SQLiteDatabase db = open()) {
            // The transaction makes the deletes one unit: if any of them throws, none is kept, and
            // a single commit replaces one write per row.
            db.beginTransaction();
            try {
                for (Cache item : items)
                    db.delete(table(server, protocol), "id = ?", new String[]{String.valueOf(item.id)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            // the table is gone, so are its rows
        }
    }

    public static void deleteAllCacheItems(int server, String protocol) {
        try (SQLiteDatabase db = open()) {
            db.delete(table(server, protocol), null, null);
        } catch (SQLiteException e) {
            // nothing to delete
        }
    }

    public static void dropCacheTable(int server, String protocol) {
        try (SQLiteDatabase db = open()) {
            db.execSQL("DROP TABLE IF EXISTS " + table(server, protocol));
        }
    }
}
