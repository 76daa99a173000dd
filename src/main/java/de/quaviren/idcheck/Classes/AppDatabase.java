/*
 * Room database over three entity tables: participants, locations and offline checks.
 * getAppDatabase opens it once per process and hands every caller the same instance. Room's
 * generated subclass implements the three DAO accessors.
 */
package de.quaviren.idcheck.Classes;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import de.quaviren.idcheck.Dao.MikDeltaDao;
import de.quaviren.idcheck.Dao.MikLocationDao;
import de.quaviren.idcheck.Dao.MikOfflineCheckDao;
import de.quaviren.idcheck.Models.MikDeltaUpdate;
import de.quaviren.idcheck.Models.MikLocation;
import de.quaviren.idcheck.Models.MikOfflineCheck;

/**
 * The local store of participants, locations and offline checks. Queries run on the main thread,
 * where the handlers and fragments make them.
 */
@Database(entities = {MikDeltaUpdate.class, MikLocation.class, MikOfflineCheck.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    // Cached database. The tests reset it through reflection by this exact field name, so renaming
    // it breaks them.
    private static AppDatabase INSTANCE;

    public abstract MikDeltaDao deltaDao();

    public abstract MikLocationDao locationDao();

    public abstract MikOfflineCheckDao offlineCheckDao();

    public static AppDatabase getAppDatabase(Context context) {
        if (INSTANCE == null) {
            // The application context keeps the database from holding on to the activity or
            // receiver that asked for it first.
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "idcheck-database")
                    .allowMainThreadQueries()
                    .build();
        }
        return INSTANCE;
    }
}
