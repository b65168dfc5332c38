/*
 * Concrete Room database for the call history. It builds the SQLite open helper at schema version
 * 4, creates, drops and validates the single call_history_table, and ties the invalidation tracker
 * to that table. It also hands out one lazily created CallHistoryDao_Impl. On each open,
 * RoomOpenHelper either creates the tables or migrates them. It then checks the on-disk schema
 * against the expected columns before any DAO query runs.
 */
package org.fenvavia.imsdroid.CallHistory.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CallHistoryRoomDatabase_Impl extends CallHistoryRoomDatabase {

    // volatile so that the double-checked creation in callHistoryDao publishes a fully built DAO
    // to other threads.
    private volatile CallHistoryDao _callHistoryDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The version passed to Delegate and the two identity hashes after it let Room compare
        // this schema with the one recorded in the file and choose between creating, migrating and
        // rejecting.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // sessionId is the NOT NULL primary key, so there is at most one row per session;
                // the DAO's INSERT OR REPLACE relies on this key.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `call_history_table` (`sessionId` TEXT NOT NULL, `first_name` TEXT, `last_name` TEXT, `call_type` TEXT, `already_in_contact` INTEGER, `call_number_to_display` TEXT, `call_number` TEXT, `date_time` INTEGER, `duration` TEXT, `billing_id` TEXT, `readable_date` TEXT, `cdr_date` TEXT, `cdr_id` TEXT, PRIMARY KEY(`sessionId`))");
                // room_master_table keeps a single row with the schema identity hash, which Room
                // reads on later opens to detect a schema change.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"221cf0496aa515d7ba33ac07ff63ffb1\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `call_history_table`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) mCallbacks.get(_i)).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database reference is stored and the invalidation tracker initialised before
                // user callbacks run, so those callbacks see a ready database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        ((RoomDatabase.Callback) mCallbacks.get(_i)).onOpen(_db);
                    }
                }
            }

            // Rebuilds the expected table description (name, type, NOT NULL flag, primary-key
            // position) and compares it with what TableInfo.read finds on disk. Any difference,
            // such as a missing column or a changed type, throws IllegalStateException and the
            // database does not open.
            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsCallHistoryTable = new HashMap<String, TableInfo.Column>(13);
                // In Column(name, type, notNull, primaryKeyPosition), only sessionId is NOT NULL
                // and holds key position 1; every other column is nullable and outside the key.
                _columnsCallHistoryTable.put("sessionId", new TableInfo.Column("sessionId", "TEXT", true, 1));
                _columnsCallHistoryTable.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0));
                _columnsCallHistoryTable.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0));
                _columnsCallHistoryTable.put("call_type", new TableInfo.Column("call_type", "TEXT", false, 0));
                _columnsCallHistoryTable.put("already_in_contact", new TableInfo.Column("already_in_contact", "INTEGER", false, 0));
                _columnsCallHistoryTable.put("call_number_to_display", new TableInfo.Column("call_number_to_display", "TEXT", false, 0));
                _columnsCallHistoryTable.put("call_number", new TableInfo.Column("call_number", "TEXT", false, 0));
                _columnsCallHistoryTable.put("date_time", new TableInfo.Column("date_time", "INTEGER", false, 0));
                _columnsCallHistoryTable.put("duration", new TableInfo.Column("duration", "TEXT", false, 0));
                _columnsCallHistoryTable.put("billing_id", new TableInfo.Column("billing_id", "TEXT", false, 0));
                _columnsCallHistoryTable.put("readable_date", new TableInfo.Column("readable_date", "TEXT", false, 0));
                _columnsCallHistoryTable.put("cdr_date", new TableInfo.Column("cdr_date", "TEXT", false, 0));
                _columnsCallHistoryTable.put("cdr_id", new TableInfo.Column("cdr_id", "TEXT", false, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCallHistoryTable = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCallHistoryTable = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoCallHistoryTable = new TableInfo("call_history_table", _columnsCallHistoryTable, _foreignKeysCallHistoryTable, _indicesCallHistoryTable);
                final TableInfo _existingCallHistoryTable = TableInfo.read(_db, "call_history_table");
                if (!_infoCallHistoryTable.equals(_existingCallHistoryTable)) {
                    throw new IllegalStateException("Migration didn't properly handle call_history_table(org.fenvavia.imsdroid.CallHistory.model.CallHistoryEvent).\n"
                            + " Expected:\n" + _infoCallHistoryTable + "\n"
                            + " Found:\n" + _existingCallHistoryTable);
                }
            }
        }, "221cf0496aa515d7ba33ac07ff63ffb1", "b01cb7e7f30b3f0aedee2b0d9853640f");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Names the tables whose writes notify observers; the DAO's LiveData observer registers
        // for this same table name.
        return new InvalidationTracker(this, "call_history_table");
    }

    @Override
    public void clearAllTables() {
        // Clearing is a blocking write, so it is refused on the main thread.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `call_history_table`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the delete, a full WAL checkpoint runs. VACUUM runs only when no outer
            // transaction is still open, since SQLite cannot VACUUM inside a transaction.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public CallHistoryDao callHistoryDao() {
        // Returns without locking once the DAO exists; the synchronized block re-checks, so
        // concurrent first callers share a single instance.
        if (_callHistoryDao != null) {
            return _callHistoryDao;
        } else {
            synchronized (this) {
                if (_callHistoryDao == null) {
                    _callHistoryDao = new CallHistoryDao_Impl(this);
                }
                return _callHistoryDao;
            }
        }
    }
}
