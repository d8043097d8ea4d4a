/*
 * Room database whose only table is adaptive_modes, at schema version 1, reached through
 * adaptiveDao.
 */
package com.app.rtt.settings.adaptive;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {AdaptiveMode.class}, version = 1, exportSchema = false)
public abstract class AdaptiveDatabase extends RoomDatabase {
    public abstract AdaptiveDao adaptiveDao();
}
