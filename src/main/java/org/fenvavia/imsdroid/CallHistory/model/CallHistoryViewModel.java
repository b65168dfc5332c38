/*
 * AndroidViewModel that exposes the stored call history to the UI as LiveData. init builds a
 * repository, which starts a network refresh and hands back the DAO-backed list. The delete
 * methods forward to that same repository.
 */
package org.fenvavia.imsdroid.CallHistory.model;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.List;

import org.fenvavia.imsdroid.CallHistory.repository.CallHistoryRepository;

public class CallHistoryViewModel extends AndroidViewModel {

    private CallHistoryRepository mRepository;
    private LiveData<List<CallHistoryEvent>> mHistoryList;

    public CallHistoryViewModel(Application application) {
        super(application);
    }

    /**
     * Must run before getHistory or either delete method, because mRepository and mHistoryList
     * stay null until then. Each call builds a new repository and starts another network refresh.
     */
    public void init(Context p_context, String p_login, String p_callType, String p_hashTemp) {
        mRepository = new CallHistoryRepository(p_context);
        mHistoryList = mRepository.getCallHistory(p_login, p_callType, p_hashTemp);
    }

    public LiveData<List<CallHistoryEvent>> getHistory() {
        return mHistoryList;
    }

    public void insert(CallHistoryEvent p_event) {
    }

    public void deleteOneEntry(CallHistoryEvent p_event) {
        mRepository.deleteOneEntry(p_event);
    }

    public void deleteAllEntries() {
        mRepository.clearCallHistory();
    }

}
