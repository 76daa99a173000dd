/*
 * Room queries over the stored participant table: a count, lookup by badge, wiping the table, a
 * bulk insert that replaces rows with the same primary key, and the highest delta id.
 */
package de.quaviren.idcheck.Dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import de.quaviren.idcheck.Models.MikDeltaUpdate;

import java.util.List;

@Dao
public interface MikDeltaDao {
    @Query("SELECT COUNT(*) FROM mikDeltaUpdate")
    int getSize();

    @Query("SELECT * FROM mikDeltaUpdate WHERE badge_id = :rfid LIMIT 1")
    MikDeltaUpdate getByRFID(String rfid);

    @Query("DELETE FROM mikDeltaUpdate")
    void clearTable();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertDeltaUpdateList(List<MikDeltaUpdate> participants);

    @Query("SELECT MAX(deltaId) FROM mikDeltaUpdate")
    int getLastDeltaId();
}
