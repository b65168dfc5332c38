package org.fenvavia.imsdroid.Utils;

/**
 * Class defining the request parameters
 * Used to forward this information in the different callbacks of the request queue.
 */
public class RequestIdentifier {

    private MessagingInformationType mMessagingInformationType = null;
    private RequestType mRequestType;

    public RequestIdentifier(RequestType p_requestType) {
        mRequestType = p_requestType;
    }

    public RequestIdentifier(RequestType p_requestType, MessagingInformationType p_messagingInformationType){
        this(p_requestType);
        mMessagingInformationType = p_messagingInformationType;
    }

    public RequestType getRequestType() {
        return mRequestType;
    }
    public MessagingInformationType getmMessagingInformationType() {
        return mMessagingInformationType;
    }

    /**
     * MessagingInformation element describe type of information content
     *  MESSAGING_ACTIVATION: Welcome message used for activation
     *  MESSAGING_NOTIFICATION: Warning concerning an event in user's life (Example incoming call)
     *  MESSAGING_TIMEOUT: Message warning about a timeout
     */
    public enum MessagingInformationType {MESSAGING_ACTIVATION, MESSAGING_NOTIFICATION, MESSAGING_TIMEOUT}

    /**
     * RequestType element describe type of requests
     *  GET_SKILL_REQUEST: Request describe find all skills associated with a user
     *  GET_MESSAGING_REQUEST: Request describe find all messages associated with a user
     */
    public enum RequestType {GET_SKILL_REQUEST, GET_MESSAGING_REQUEST,
                            SET_SKILL_REQUEST, SET_MESSAGING_REQUEST,
                            GET_MESSAGING_NBMESSAGES,GET_MESSAGING_CONTENT,
                            SET_EMAIL_ADDRESS, SET_ACCOUNT_PASSWORD,
                            GET_USER_INFO,GET_CALL_CENTER, GET_CALL_CENTER_OPENING_HOURS,
                            GET_CONTACT_LIST_VERSION, GET_CONTACT_LIST, GET_DELETE_CONTACT, GET_SAVE_CONTACT, GET_ADD_CONTACT,
                            GET_COMMUNICATION_MODE, GET_COMMUNICATION_MODE_ASSOCIATED_IMAGE, GET_TECHNICAL_SUPPORT_NUMBER,
                            GET_MEETING_CONF, GET_BOOKING_CONTENT, GET_DEVICE_LIST}
}
