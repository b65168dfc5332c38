package org.fenvavia.imsdroid.Model.VideoMailSettings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson body for the videomail settings of one account. It is returned by both the GET and the PUT
 * in VideoMailSettingsService.
 */
public class Response {
    @SerializedName("uid")
    @Expose
    private String uid;
    /**
     * Boolean wrappers are used here and below, so a key absent from the JSON reads as null, not
     * false.
     */
    @SerializedName("active_notification")
    @Expose
    private Boolean activeNotification;
    /**
     * Kept as a String although the PUT sends timeout as an Integer, so callers convert between
     * the two forms.
     */
    @SerializedName("divert_timeout")
    @Expose
    private String divertTimeout;
    @SerializedName("mailbox")
    @Expose
    private String mailbox;
    /**
     * The JSON key must stay exactly "enabled". Only the Java name may change.
     */
    @SerializedName("enabled")
    @Expose
    private Boolean enabled;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("greeting")
    @Expose
    private Boolean greeting;

    /**
     * No args constructor for use in serialization
     *
     */
    public Response() {
    }

    /**
     *
     * @return
     * The uid
     */
    public String getUid() {
        return uid;
    }

    /**
     *
     * @param uid
     * The uid
     */
    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     *
     * @return
     * The activeNotification
     */
    public Boolean getActiveNotification() {
        return activeNotification;
    }

    /**
     *
     * @param activeNotification
     * The active_notification
     */
    public void setActiveNotification(Boolean activeNotification) {
        this.activeNotification = activeNotification;
    }

    /**
     *
     * @return
     * The divertTimeout
     */
    public String getDivertTimeout() {
        return divertTimeout;
    }

    /**
     *
     * @param divertTimeout
     * The divert_timeout
     */
    public void setDivertTimeout(String divertTimeout) {
        this.divertTimeout = divertTimeout;
    }

    /**
     *
     * @return
     * The mailbox
     */
    public String getMailbox() {
        return mailbox;
    }

    /**
     *
     * @param mailbox
     * The mailbox
     */
    public void setMailbox(String mailbox) {
        this.mailbox = mailbox;
    }

    /**
     *
     * @return
     * The enabled
     */
    public Boolean getEnabled() {
        return enabled;
    }

    /**
     *
     * @param enabled
     * The enabled
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     *
     * @return
     * The name
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @param name
     * The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * @return
     * The greeting
     */
    public Boolean getGreeting() {
        return greeting;
    }

    /**
     *
     * @param greeting
     * The greeting
     */
    public void setGreeting(Boolean greeting) {
        this.greeting = greeting;
    }

}
