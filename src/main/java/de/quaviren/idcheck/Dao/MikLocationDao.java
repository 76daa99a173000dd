package de.quaviren.idcheck.Dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import de.quaviren.idcheck.Models.MikLocation;

import java.util.List;

@Dao
public interface MikLocationDao {
    @Query("SELECT * FROM mikLocations")
    List<MikLocation> getAll();

    /**
     * A reloaded location replaces the stored one with the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertList(List<MikLocation> locations);
}
