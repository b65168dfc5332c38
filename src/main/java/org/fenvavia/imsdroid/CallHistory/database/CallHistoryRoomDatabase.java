/*
 * Gives the whole process one shared call-history Room database, built on first request.
 */
package org.fenvavia.imsdroid.CallHistory.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class CallHistoryRoomDatabase extends RoomDatabase {

    public abstract CallHistoryDao callHistoryDao();

    private static volatile CallHistoryRoomDatabase INSTANCE;

    /**
     * Double-checked locking on the volatile INSTANCE builds the database at most once, even when
     * several threads call concurrently. It uses the application context.
     * fallbackToDestructiveMigration recreates the tables, and loses stored history, when a
     * version change has no migration.
     */
    public static CallHistoryRoomDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (CallHistoryRoomDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                            CallHistoryRoomDatabase.class, "call_history_database")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
