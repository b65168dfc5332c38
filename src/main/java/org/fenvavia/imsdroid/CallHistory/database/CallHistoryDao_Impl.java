/*
 * Implements the call-history DAO on a Room database with SQLite statements against
 * call_history_table. The constructor prepares three reusable statements: an upsert keyed on
 * sessionId, a delete by sessionId and a delete-all. Each write method runs its statement inside a
 * database transaction. callHistory returns LiveData that re-runs a newest-first query on the
 * database's query executor whenever the invalidation tracker reports a change to the table. The
 * private converter at the end turns each result row into a CallHistoryEvent.
 */
package org.fenvavia.imsdroid.CallHistory.database;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.fenvavia.imsdroid.CallHistory.model.CallHistoryEvent;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CallHistoryDao_Impl implements CallHistoryDao {

    private final RoomDatabase __db;

    private final EntityInsertionAdapter __insertionAdapterOfCallHistoryEvent;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCallHistoryEvent;

    private final SharedSQLiteStatement __preparedStmtOfErase;

    // All three statements share this database; each one compiles its SQL only when it is first
    // acquired.
    public CallHistoryDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCallHistoryEvent = new EntityInsertionAdapter<CallHistoryEvent>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE makes insert an upsert: an event whose sessionId already
                // exists replaces the whole stored row instead of failing on the primary key. The
                // thirteen placeholders are filled by bind in this same column order.
                return "INSERT OR REPLACE INTO `call_history_table`(`sessionId`,`first_name`,`last_name`,`call_type`,`already_in_contact`,`call_number_to_display`,`call_number`,`date_time`,`duration`,`billing_id`,`readable_date`,`cdr_date`,`cdr_id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CallHistoryEvent value) {
                // sessionId is the table's NOT NULL primary key, so binding NULL here makes the
                // insert fail with a constraint error.
                if (value.getSessionId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getSessionId());
                }
                if (value.getFirstName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getFirstName());
                }
                if (value.getLastName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getLastName());
                }
                if (value.getCallType() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getCallType());
                }
                final Integer _tmp;
                // SQLite has no boolean type, so alreadyInContact is stored as 1 for true, 0 for
                // false and NULL when unset; the converter below reverses this.
                _tmp = value.getAlreadyInContact() == null ? null : (value.getAlreadyInContact() ? 1 : 0);
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindLong(5, _tmp);
                }
                if (value.getCallNumberToDisplay() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getCallNumberToDisplay());
                }
                if (value.getCallNumber() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getCallNumber());
                }
                if (value.getDateTime() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindLong(8, value.getDateTime());
                }
                if (value.getDuration() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getDuration());
                }
                if (value.getBillingId() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getBillingId());
                }
                if (value.getReadable_date() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getReadable_date());
                }
                if (value.getCdr_date() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getCdr_date());
                }
                if (value.getCdr_id() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindString(13, value.getCdr_id());
                }
            }
        };
        // Rows are matched only on sessionId, so the passed event's other fields are ignored; a
        // sessionId that matches no row deletes nothing.
        this.__deletionAdapterOfCallHistoryEvent = new EntityDeletionOrUpdateAdapter<CallHistoryEvent>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `call_history_table` WHERE `sessionId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, CallHistoryEvent value) {
                if (value.getSessionId() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getSessionId());
                }
            }
        };
        // Delete-all statement shared through acquire and release, so whoever acquires it must
        // hand it back afterwards.
        this.__preparedStmtOfErase = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM call_history_table";
                return _query;
            }
        };
    }

    @Override
    public void insert(CallHistoryEvent callHistoryEvent) {
        // The write is committed only if setTransactionSuccessful runs; if the insert throws,
        // endTransaction rolls it back and the exception propagates to the caller.
        __db.beginTransaction();
        try {
            __insertionAdapterOfCallHistoryEvent.insert(callHistoryEvent);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteEntry(CallHistoryEvent callHistoryEvent) {
        __db.beginTransaction();
        try {
            // handle binds the sessionId and runs the delete; the affected-row count it returns is
            // discarded.
            __deletionAdapterOfCallHistoryEvent.handle(callHistoryEvent);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void erase() {
        // The statement is acquired before the transaction and released in finally after
        // endTransaction, so it returns to the pool even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfErase.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfErase.release(_stmt);
        }
    }

    // The list is computed on the database's query executor, not the caller's thread, and
    // recomputed after each change to call_history_table. Rows come newest first by date_time;
    // NULL dates sort last under DESC, and rows with equal dates have no fixed order.
    @Override
    public LiveData<List<CallHistoryEvent>> callHistory() {
        final String _sql = "SELECT * FROM call_history_table ORDER BY date_time DESC";
        // No arguments are bound because the query has no placeholders; this one query object
        // serves every recomputation and is freed only in finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<CallHistoryEvent>>(__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<CallHistoryEvent> compute() {
                // The observer is registered once, on the first compute. It is kept in a field
                // because addWeakObserver holds it only weakly; without this reference it could be
                // collected and updates would stop.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("call_history_table") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // Marks the LiveData stale, so compute runs again and observers
                            // receive a fresh list after any write to the table.
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    // Presized to the row count; an empty table yields an empty list, never null.
                    final List<CallHistoryEvent> _result = new ArrayList<CallHistoryEvent>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final CallHistoryEvent _item;
                        _item = __entityCursorConverter_orgFenvaviaImsdroidCallHistoryModelCallHistoryEvent(_cursor);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the pooled query object only when this wrapper is garbage-collected,
                // because compute may run many times and cannot free it itself.
                _statement.release();
            }
        }.getLiveData();
    }

    // Builds a new CallHistoryEvent from the cursor's current row, looking each column up by name.
    // getColumnIndex gives -1 for a column absent from the result, and then that setter is simply
    // not called.
    private CallHistoryEvent __entityCursorConverter_orgFenvaviaImsdroidCallHistoryModelCallHistoryEvent(
            Cursor cursor) {
        final int _cursorIndexOfSessionId = cursor.getColumnIndex("sessionId");
        final int _cursorIndexOfFirstName = cursor.getColumnIndex("first_name");
        final int _cursorIndexOfLastName = cursor.getColumnIndex("last_name");
        final int _cursorIndexOfCallType = cursor.getColumnIndex("call_type");
        final int _cursorIndexOfAlreadyInContact = cursor.getColumnIndex("already_in_contact");
        final int _cursorIndexOfCallNumberToDisplay = cursor.getColumnIndex("call_number_to_display");
        final int _cursorIndexOfCallNumber = cursor.getColumnIndex("call_number");
        final int _cursorIndexOfDateTime = cursor.getColumnIndex("date_time");
        final int _cursorIndexOfDuration = cursor.getColumnIndex("duration");
        final int _cursorIndexOfBillingId = cursor.getColumnIndex("billing_id");
        final int _cursorIndexOfReadableDate = cursor.getColumnIndex("readable_date");
        final int _cursorIndexOfCdrDate = cursor.getColumnIndex("cdr_date");
        final int _cursorIndexOfCdrId = cursor.getColumnIndex("cdr_id");
        final CallHistoryEvent _entity = new CallHistoryEvent();
        final String _tmpSessionId;
        if (_cursorIndexOfSessionId != -1) {
            _tmpSessionId = cursor.getString(_cursorIndexOfSessionId);
            _entity.setSessionId(_tmpSessionId);
        }
        final String _tmpFirstName;
        if (_cursorIndexOfFirstName != -1) {
            _tmpFirstName = cursor.getString(_cursorIndexOfFirstName);
            _entity.setFirstName(_tmpFirstName);
        }
        final String _tmpLastName;
        if (_cursorIndexOfLastName != -1) {
            _tmpLastName = cursor.getString(_cursorIndexOfLastName);
            _entity.setLastName(_tmpLastName);
        }
        final String _tmpCallType;
        if (_cursorIndexOfCallType != -1) {
            _tmpCallType = cursor.getString(_cursorIndexOfCallType);
            _entity.setCallType(_tmpCallType);
        }
        final Boolean _tmpAlreadyInContact;
        if (_cursorIndexOfAlreadyInContact != -1) {
            final Integer _tmp;
            // isNull is checked first so that a NULL column stays null, since getInt alone cannot
            // report NULL.
            if (cursor.isNull(_cursorIndexOfAlreadyInContact)) {
                _tmp = null;
            } else {
                _tmp = cursor.getInt(_cursorIndexOfAlreadyInContact);
            }
            // Any nonzero value reads as true: 1 gives true, 0 gives false, and NULL gives null.
            _tmpAlreadyInContact = _tmp == null ? null : _tmp != 0;
            _entity.setAlreadyInContact(_tmpAlreadyInContact);
        }
        final String _tmpCallNumberToDisplay;
        if (_cursorIndexOfCallNumberToDisplay != -1) {
            _tmpCallNumberToDisplay = cursor.getString(_cursorIndexOfCallNumberToDisplay);
            _entity.setCallNumberToDisplay(_tmpCallNumberToDisplay);
        }
        final String _tmpCallNumber;
        if (_cursorIndexOfCallNumber != -1) {
            _tmpCallNumber = cursor.getString(_cursorIndexOfCallNumber);
            _entity.setCallNumber(_tmpCallNumber);
        }
        final Integer _tmpDateTime;
        if (_cursorIndexOfDateTime != -1) {
            // Same NULL handling as the flag: a NULL date_time becomes null, not 0.
            if (cursor.isNull(_cursorIndexOfDateTime)) {
                _tmpDateTime = null;
            } else {
                _tmpDateTime = cursor.getInt(_cursorIndexOfDateTime);
            }
            _entity.setDateTime(_tmpDateTime);
        }
        final String _tmpDuration;
        if (_cursorIndexOfDuration != -1) {
            _tmpDuration = cursor.getString(_cursorIndexOfDuration);
            _entity.setDuration(_tmpDuration);
        }
        final String _tmpBillingId;
        if (_cursorIndexOfBillingId != -1) {
            _tmpBillingId = cursor.getString(_cursorIndexOfBillingId);
            _entity.setBillingId(_tmpBillingId);
        }
        final String _tmpReadable_date;
        if (_cursorIndexOfReadableDate != -1) {
            _tmpReadable_date = cursor.getString(_cursorIndexOfReadableDate);
            _entity.setReadable_date(_tmpReadable_date);
        }
        final String _tmpCdr_date;
        if (_cursorIndexOfCdrDate != -1) {
            _tmpCdr_date = cursor.getString(_cursorIndexOfCdrDate);
            _entity.setCdr_date(_tmpCdr_date);
        }
        final String _tmpCdr_id;
        if (_cursorIndexOfCdrId != -1) {
            _tmpCdr_id = cursor.getString(_cursorIndexOfCdrId);
            _entity.setCdr_id(_tmpCdr_id);
        }
        return _entity;
    }
}
