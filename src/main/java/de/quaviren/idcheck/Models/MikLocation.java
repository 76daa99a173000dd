/*
 * Room entity for the mikLocations table. GetLocationsResponseHandler fills it from id/name pairs,
 * and LocationAdapter lists the rows and saves the chosen one in Settings.
 */
package de.quaviren.idcheck.Models;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "mikLocations")
public class MikLocation {

    @PrimaryKey
    public int id;
    @ColumnInfo(name = "name")
    public String name;

    @Override
    public String toString(){
        return "MikLocation{" +
                "id=" + id +
                ", name='" + name + '\'' +
                '}';
    }
}
