/*
 * Room entity for a scan stored in the mikOfflineCheck table so it can be submitted later.
 * OfflineCheckResponseHandler marks a row as submitted by writing a time into sent.
 */
package de.quaviren.idcheck.Models;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "mikOfflineCheck")
public class MikOfflineCheck {
    /**
     * Room assigns the id on insert, and OfflineCheckResponseHandler uses it to mark exactly the
     * submitted row.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
    @ColumnInfo(name = "timestamp")
    public long timestamp;
    @ColumnInfo(name = "badge_id")
    public String badgeId;
    @ColumnInfo(name = "uid")
    public String uid;
    @ColumnInfo(name = "location_id")
    public int locationId;
    @ColumnInfo(name = "permission")
    public boolean permission;
    /**
     * Holds the System.currentTimeMillis() value written through setSentForId once the server has
     * accepted the check.
     */
    @ColumnInfo(name = "sent")
    public long sent;
    @ColumnInfo(name = "check_id")
    public String checkId;
    @ColumnInfo(name = "dot_id")
    public int dotId;

    @Override
    public String toString(){
        return "MikOfflineCheck{" +
                "id=" + id +
                ", timestamp=" + timestamp +
                ", badgeId='" + badgeId + '\'' +
                ", uid='" + uid + '\'' +
                ", locationId=" + locationId +
                ", permission=" + permission +
                ", sent=" + sent +
                ", checkId='" + checkId +
                ", dotId='" + dotId + '}';
    }
}
