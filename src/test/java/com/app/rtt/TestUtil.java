/*
 * Static helpers for Robolectric tests of ServerSettingsActivity. Tests mark the network as
 * connected, open the screen, and then use await to run the main looper until background work has
 * posted its results. They read views, dialogs and the protocol cache database directly, and
 * cacheRecords and tables work on the database named by ProtocolCache.DATABASE.
 */
package com.app.rtt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.app.rtt.protocols.ProtocolCache;
import com.app.rtt.settings.ServerSettingsActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** What the screen's tests share: preferences, network, waiting for worker threads, dialogs and cache tables. */
public final class TestUtil {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    public static void online() {
        // Gives the shadow ConnectivityManager a connected Wi-Fi network, so
        // CustomTools.haveNetworkConnection returns true.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static ServerSettingsActivity open() {
        return Robolectric.buildActivity(ServerSettingsActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, as worker threads post their results to it. */
    public static void await(BooleanSupplier condition) {
        // A 20-second deadline, so a result that never arrives fails the test instead of hanging
        // it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Idling runs the tasks already posted to the main looper, such as a
            // Connection.Request answer; the short sleep gives worker threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The AppCompat alert dialog showing now, once one shows. */
    public static AlertDialog dialog() {
        // Both checks are needed, because the latest dialog may be of another type or already
        // dismissed.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text of a view of the screen. */
    public static String text(ServerSettingsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idles after the click so that work the button posted has run before the test checks
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SQLiteDatabase cache() {
        return app().openOrCreateDatabase(ProtocolCache.DATABASE, Context.MODE_PRIVATE, null);
    }

    public static Set<String> tables() {
        Set<String> tables = new HashSet<>();
        // Cache tables are named like cache_2_<protocol>, so the LIKE 'cache%' filter picks them
        // out of sqlite_master.
        try (SQLiteDatabase db = cache(); Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE name LIKE 'cache%'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        return tables;
    }

    /** Puts records in the cache table of server 2 and the protocol, as the tracking service does. */
    public static void cacheRecords(String protocol, String... records) {
        // The table is created first so that the inserts below find it.
        ProtocolCache.createCacheTable(2, protocol);
        try (SQLiteDatabase db = cache()) {
            for (String record : records)
                db.execSQL("INSERT INTO cache_2_" + protocol + " (data) VALUES (?)", new Object[]{record});
        }
    }
}
