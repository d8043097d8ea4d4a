/*
 * Reads every stored adaptive mode from adaptive_modes, ordered by id.
 */
package com.app.rtt.settings.adaptive;

import androidx.room.Dao;
import androidx.room.Query;

import java.util.List;

@Dao
public interface AdaptiveDao {
    @Query("SELECT * FROM adaptive_modes ORDER BY id")
    List<AdaptiveMode> getAll();
}
