/*
 * Holds one call-center status reply that Gson builds from JSON. Each field is bound to the JSON
 * key named in its @SerializedName. Each field is also marked @Expose, so Gson keeps it even when
 * it is set to handle only exposed fields. The counts and the flag are boxed types, so a key
 * missing from the JSON leaves the field null rather than 0 or false. Callers must check for null
 * before unboxing them.
 */
package org.fenvavia.imsdroid.CallCenterStatus.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Response {

    /**
     * Declared as Object, so Gson stores whatever JSON shape arrives under this key (string,
     * number, map or list) and the getter returns it untyped.
     */
    @SerializedName("callCenterStatus")
    @Expose
    private Object callCenterStatus;
    @SerializedName("totalAvailableAgentCount")
    @Expose
    private Integer totalAvailableAgentCount;
    @SerializedName("totalWaitingUsers")
    @Expose
    private Integer totalWaitingUsers;
    @SerializedName("announce")
    @Expose
    private Boolean announce;
    @SerializedName("newMessages")
    @Expose
    private Integer newMessages;
    @SerializedName("readMessages")
    @Expose
    private Integer readMessages;
    @SerializedName("maxMessage")
    @Expose
    private Integer maxMessage;

    public Object getCallCenterStatus() {
        return callCenterStatus;
    }

    public void setCallCenterStatus(String callCenterStatus) {
        this.callCenterStatus = callCenterStatus;
    }

    public Integer getTotalAvailableAgentCount() {
        return totalAvailableAgentCount;
    }

    public void setTotalAvailableAgentCount(Integer totalAvailableAgentCount) {
        this.totalAvailableAgentCount = totalAvailableAgentCount;
    }

    public Integer getTotalWaitingUsers() {
        return totalWaitingUsers;
    }

    public void setTotalWaitingUsers(Integer totalWaitingUsers) {
        this.totalWaitingUsers = totalWaitingUsers;
    }

    public Boolean getAnnounce() {
        return announce;
    }

    public void setAnnounce(Boolean announce) {
        this.announce = announce;
    }

    public Integer getNewMessages() {
        return newMessages;
    }

    public void setNewMessages(Integer newMessages) {
        this.newMessages = newMessages;
    }

    public Integer getReadMessages() {
        return readMessages;
    }

    public void setReadMessages(Integer readMessages) {
        this.readMessages = readMessages;
    }

    public Integer getMaxMessage() {
        return maxMessage;
    }

    public void setMaxMessage(Integer maxMessage) {
        this.maxMessage = maxMessage;
    }

}
