/*
 * Mirrors the JSON carried in the "events" entry of an FCM data message, which NotificationService
 * parses with Gson. Each top-level key maps to one field. Only calls (with the caller) and prepaid
 * (with increase and units) carry values. The other nested types are empty and only tell whether
 * their key was present. Getters and setters expose each field as it is.
 */
package fr.drasatra.pushnotification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This class models the data payload of an FCM notification as a Java object.
 * It is parsed with Gson.
 */
public class NotificationModel {

    /**
     * Null when the key is absent; NotificationService uses only the first entry.
     */
    @SerializedName("calls")
    @Expose
    private List<Call> calls = null;
    @SerializedName("contacts")
    @Expose
    private Contacts contacts;
    @SerializedName("prepaid")
    @Expose
    private List<Prepaid> prepaid = null;
    @SerializedName("callHistory")
    @Expose
    private CallHistory callHistory;
    @SerializedName("videoMessaging")
    @Expose
    private VideoMessaging videoMessaging;
    @SerializedName("provisioning")
    @Expose
    private Provisioning provisioning;

    public List<Call> getCalls() {
        return calls;
    }

    public void setCalls(List<Call> calls) {
        this.calls = calls;
    }

    public Contacts getContacts() {
        return contacts;
    }

    public void setContacts(Contacts contacts) {
        this.contacts = contacts;
    }

    public List<Prepaid> getPrepaid() {
        return prepaid;
    }

    public void setPrepaid(List<Prepaid> prepaid) {
        this.prepaid = prepaid;
    }

    public CallHistory getCallHistory() {
        return callHistory;
    }

    public void setCallHistory(CallHistory callHistory) {
        this.callHistory = callHistory;
    }

    public VideoMessaging getVideoMessaging() {
        return videoMessaging;
    }

    public void setVideoMessaging(VideoMessaging videoMessaging) {
        this.videoMessaging = videoMessaging;
    }

    public Provisioning getProvisioning() {
        return provisioning;
    }

    public void setProvisioning(Provisioning provisioning) {
        this.provisioning = provisioning;
    }

    /**
     * Each call entry holds only the caller string, which becomes the notification text and
     * PushedCall's caller number.
     */
    public class Call {

        @SerializedName("caller")
        @Expose
        private String caller;

        public String getCaller() {
            return caller;
        }

        public void setCaller(String caller) {
            this.caller = caller;
        }
    }
    /**
     * Has no fields, so parsing yields an empty object whose only use is the non-null check in
     * NotificationService; the same holds for CallHistory, VideoMessaging and Provisioning.
     */
    public class Contacts {
    }
    /**
     * Both values are kept as strings, and NotificationService logs them only when neither is
     * empty.
     */
    public class Prepaid {

        @SerializedName("increase")
        @Expose
        private String increase;
        @SerializedName("units")
        @Expose
        private String units;

        public String getIncrease() {
            return increase;
        }

        public void setIncrease(String increase) {
            this.increase = increase;
        }

        public String getUnits() {
            return units;
        }

        public void setUnits(String units) {
            this.units = units;
        }
    }
    public class CallHistory {
    }

    public class VideoMessaging {
    }
    public class Provisioning {
    }

}
