/*
 * Room queries for checks recorded while offline. The sent column separates pending rows from
 * delivered ones, and setSentForId moves a row out of the pending set once the server accepts it.
 */
package de.quaviren.idcheck.Dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import de.quaviren.idcheck.Models.MikOfflineCheck;

import java.util.List;

@Dao
public interface MikOfflineCheckDao {
    @Query("SELECT * FROM mikOfflineCheck")
    List<MikOfflineCheck> getAll();

    @Query("SELECT * FROM mikOfflineCheck WHERE sent = 0")
    List<MikOfflineCheck> getNotDelivered();

    @Query("SELECT COUNT(*) FROM mikOfflineCheck WHERE sent = 0")
    int getSubmitCount();

    @Query("UPDATE mikOfflineCheck SET sent = :sent WHERE id = :id")
    void setSentForId(int id, long sent);

    @Insert
    void insertOfflineChecks(MikOfflineCheck... checks);

    @Query("DELETE FROM mikOfflineCheck")
    void clearTable();
}
