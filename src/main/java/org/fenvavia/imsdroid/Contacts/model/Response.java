/*
 * Gson model of a reply object holding a Boolean read from POST_Submit and an integer read from
 * contact_id; both are boxed, so either stays null when the JSON lacks its key.
 */
package org.fenvavia.imsdroid.Contacts.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Response {
    @SerializedName("POST_Submit")
    @Expose
    private Boolean pOSTSubmit;
    @SerializedName("contact_id")
    @Expose
    private Integer contactId;

    public Boolean getPOSTSubmit() {
        return pOSTSubmit;
    }

    public void setPOSTSubmit(Boolean pOSTSubmit) {
        this.pOSTSubmit = pOSTSubmit;
    }

    public Integer getContactId() {
        return contactId;
    }

    public void setContactId(Integer contactId) {
        this.contactId = contactId;
    }
}
