package org.fenvavia.imsdroid.Utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcasts the state of a call (djanah.intent.action.callstatus) for the application that
 * ordered it through djanah.intent.action.callorder. Extras: "status" (EventState name),
 * "sessionId" (long) and, when given, "info" (the SIP phrase).
 */
public class SendEvents {

    private static final String TAG = SendEvents.class.getCanonicalName();
    private static final String INTENT_CALL_STATUS = "djanah.intent.action.callstatus";
    private static final String EVENT_EXTRA_STATUS = "status";
    private static final String EVENT_EXTRA_SESSION_ID = "sessionId";
    private static final String EVENT_EXTRA_INFO = "info";

    public enum EventType {
        EVENT_TYPE_STATUS
    }

    public enum EventState {
        CALL_STATE_START,
        CALL_STATE_INCALL,
        CALL_STATE_END,
        CALL_STATE_FAILED
    }

    /**
     * The context is only kept here (screens build this before their onCreate) and used when
     * sending.
     */
    private final Context mContext;

    public SendEvents(Context p_context) {
        mContext = p_context;
    }

    public void Send(EventType p_eventType, EventState p_eventState, long p_sessionId) {
        Send(p_eventType, p_eventState, p_sessionId, null);
    }

    public void Send(EventType p_eventType, EventState p_eventState, long p_sessionId, String p_phrase) {
        Intent evtIntent = new Intent(INTENT_CALL_STATUS);
        evtIntent.putExtra(EVENT_EXTRA_STATUS, p_eventState.name());
        evtIntent.putExtra(EVENT_EXTRA_SESSION_ID, p_sessionId);
        if (p_phrase != null) {
            evtIntent.putExtra(EVENT_EXTRA_INFO, p_phrase);
        }
        Log.d(TAG, "Send " + p_eventState + " session " + p_sessionId);
        mContext.sendBroadcast(evtIntent);
    }
}
