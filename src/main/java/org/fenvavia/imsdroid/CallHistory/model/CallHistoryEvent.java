/*
 * One call record as received from the call-history API and as stored by the repository's DAO.
 * Gson fills the annotated fields from JSON. Before storing, the repository's insert task derives
 * readable_date from dateTime. toString flattens the record into a delimited line, and that line
 * feeds the response hash the repository uses to decide when to clear local history.
 */
package org.fenvavia.imsdroid.CallHistory.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CallHistoryEvent {

    /**
     * Treated as seconds since the epoch. The repository's insert task multiplies it by 1000
     * before formatting, so a value of 1600000000 becomes 1600000000000 ms.
     */
    @SerializedName("date_time")
    @Expose
    private Integer dateTime;

    @SerializedName("already_in_contact")
    @Expose
    private Boolean alreadyInContact;

    @SerializedName("call_type")
    @Expose
    private String callType;

    @Expose
    @SerializedName("billing_id")
    private String billingId;

    @Expose
    @SerializedName("call_number_to_display")
    private String callNumberToDisplay;

    @Expose
    @SerializedName("call_number")
    private String callNumber;

    @Expose
    @SerializedName("first_name")
    private String firstName;

    @Expose
    @SerializedName("session_id")
    private String sessionId;

    @Expose
    @SerializedName("last_name")
    private String lastName;

    @Expose
    @SerializedName("duration")
    private String duration;

    @SerializedName("readable_date")
    private String readable_date;

    @SerializedName("cdr_date")
    private String cdr_date;

    @SerializedName("cdr_id")
    private String cdr_id;


    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Boolean getAlreadyInContact() {
        return alreadyInContact;
    }

    public void setAlreadyInContact(Boolean alreadyInContact) {
        this.alreadyInContact = alreadyInContact;
    }

    public String getCallNumberToDisplay() {
        return callNumberToDisplay;
    }

    public void setCallNumberToDisplay(String callNumberToDisplay) {
        this.callNumberToDisplay = callNumberToDisplay;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public void setCallNumber(String callNumber) {
        this.callNumber = callNumber;
    }

    public Integer getDateTime() {
        return dateTime;
    }

    public void setDateTime(Integer dateTime) {
        this.dateTime = dateTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getBillingId() {
        return billingId;
    }

    public void setBillingId(String billingId) {
        this.billingId = billingId;
    }

    public void setReadable_date(String p_date) {
        this.readable_date = p_date;
    }

    public String getReadable_date() {
        return this.readable_date;
    }

    public void setCdr_date(String p_cdrDate) { this.cdr_date = p_cdrDate; }

    public String getCdr_date() { return this.cdr_date; }

    public void setCdr_id(String p_cdrId) { this.cdr_id = p_cdrId; }

    public String getCdr_id() { return this.cdr_id; }

    /**
     * Joins thirteen fields in a fixed order, each followed by ";", so the result always ends with
     * ";". A null field appears as the text "null". CallHistoryResponse.toString concatenates
     * these lines and the repository hashes the result, so changing the order or set of fields
     * changes every stored hash comparison.
     */
    @Override
    public String toString() {
        String l_eventAsString = "";

        l_eventAsString = l_eventAsString + this.getSessionId() + ";";
        l_eventAsString = l_eventAsString + this.getFirstName() + ";";
        l_eventAsString = l_eventAsString + this.getLastName() + ";";
        l_eventAsString = l_eventAsString + this.getCallType() + ";";
        l_eventAsString = l_eventAsString + this.getAlreadyInContact() + ";";
        l_eventAsString = l_eventAsString + this.getCallNumberToDisplay() + ";";
        l_eventAsString = l_eventAsString + this.getCallNumber() + ";";
        l_eventAsString = l_eventAsString + this.getDateTime() + ";";
        l_eventAsString = l_eventAsString + this.getDuration() + ";";
        l_eventAsString = l_eventAsString + this.getBillingId() + ";";
        l_eventAsString = l_eventAsString + this.getReadable_date() + ";";
        l_eventAsString = l_eventAsString + this.getCdr_date() + ";";
        l_eventAsString = l_eventAsString + this.getCdr_id() + ";";

        return l_eventAsString;
    }
}
