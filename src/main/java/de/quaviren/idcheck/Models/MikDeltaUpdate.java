/*
 * Room entity for one row of the mikDeltaUpdate table, holding a participant's badge, flags and
 * personal data. UpdateDeltaResponseHandler parses these from a delta response and stores them.
 * InsertCheckResponseHandler builds an unsaved instance from an online check reply and hands it to
 * the result fragment.
 */
package de.quaviren.idcheck.Models;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "mikDeltaUpdate")
public class MikDeltaUpdate {

    @PrimaryKey
    public int deltaId;
    @ColumnInfo(name = "badge_id")
    public String badgeId;
    @ColumnInfo(name = "active")
    public boolean active;
    @ColumnInfo(name = "permission")
    public boolean permission;
    @ColumnInfo(name = "uid")
    public String uid;
    @ColumnInfo(name = "title")
    public String title;
    @ColumnInfo(name = "name")
    public String name;
    @ColumnInfo(name = "company")
    public String company;
    @ColumnInfo(name = "category")
    public String category;
    /**
     * Set by InsertCheckResponseHandler from the reply lines after the second; the delta parser
     * leaves it null.
     */
    @ColumnInfo(name = "description")
    public String description;

    @Override
    public String toString(){
        return "MikDeltaUpdate{" +
                "deltaId=" + deltaId +
                ", badgeId='" + badgeId + '\'' +
                ", active=" + active +
                ", permission=" + permission +
                ", uid='" + uid + '\'' +
                ", title='" + title + '\'' +
                ", name='" + name + '\'' +
                ", company='" + company + '\'' +
                ", category='" + category + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
