/*
 * Declares the call-history storage operations: insert one event, delete one event, delete all
 * events, and observe the full list as LiveData.
 */
package org.fenvavia.imsdroid.CallHistory.database;

import androidx.lifecycle.LiveData;

import java.util.List;

import org.fenvavia.imsdroid.CallHistory.model.CallHistoryEvent;

public interface CallHistoryDao {

    void insert(CallHistoryEvent callHistoryEvent);

    void deleteEntry(CallHistoryEvent callHistoryEvent);

    void erase();

    public LiveData<List<CallHistoryEvent>> callHistory();
}
