/*
 * Holds the state of the call announced by the latest push in one process-wide instance. The
 * holder class creates it lazily and thread-safely on the first getInstance call.
 * NotificationService reads the call state to decide whether a new push may be shown, and updates
 * the state, caller number and notification type as it goes. setDefaultValue returns every field
 * to the values the constructor sets.
 */
package fr.drasatra.pushnotification;

public class PushedCall {

    public enum CALL_STATE {
        /**
         * Only ENDED and NONE let NotificationService present a new incoming call; every other
         * value makes it drop the push.
         */
        ENDED, REJECTED, NOTIFYING, HANDLED_BY_STACK, CONNECTED, NONE
    }
    public enum USER_ACTION {
        ANSWER, HANGUP, NONE
    }

    public enum NOTIFICATION_TYPE {
        SCREEN_LOCKED, SCREEN_UNLOCKED, NONE
    }

    private CALL_STATE currentCallState;
    private String callerNum;
    private USER_ACTION userAction;
    private NOTIFICATION_TYPE notificationType;

    // Singleton
    private PushedCall() {
        setCurrentCallState(CALL_STATE.NONE);
        // Starts with an empty caller number rather than null, so toString prints an empty number
        // until a caller is set.
        setCallerNum("");
        setUserAction(USER_ACTION.NONE);
        setNotificationType(NOTIFICATION_TYPE.NONE);
    }

    private static class PushedCallHolder {

        private final static PushedCall instance = new PushedCall();
    }

    public static PushedCall getInstance() {
        return PushedCallHolder.instance;
    }

    public CALL_STATE getCallState() {
        return currentCallState;
    }

    public void setCurrentCallState(CALL_STATE state) {
        currentCallState = state;
    }

    public String getCallerNum() {
        return callerNum;
    }

    public void setCallerNum(String callerNum) {
        this.callerNum = callerNum;
    }

    public USER_ACTION getUserAction() {
        return userAction;
    }

    public void setUserAction(USER_ACTION userAction) {
        this.userAction = userAction;
    }

    public void setDefaultValue() {
        setCurrentCallState(CALL_STATE.NONE);
        setCallerNum("");
        setUserAction(USER_ACTION.NONE);
        setNotificationType(NOTIFICATION_TYPE.NONE);
    }

    public NOTIFICATION_TYPE getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(NOTIFICATION_TYPE notificationType) {
        this.notificationType = notificationType;
    }


    @Override
    public String toString() {
        return "PushedCall State= " + getCallState() + " / callerNum= " + getCallerNum() + " / UserAction= " + getUserAction() + " / notificationType= " + getNotificationType();
    }

}
