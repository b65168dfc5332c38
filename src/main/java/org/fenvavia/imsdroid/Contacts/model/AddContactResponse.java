package org.fenvavia.imsdroid.Contacts.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson result of adding a contact. The nested "response" object maps to Response. Only its text
 * form is used, for the log.
 */
public class AddContactResponse {

    @SerializedName("http_response_code")
    @Expose
    private Integer httpResponseCode;
    @SerializedName("response")
    @Expose
    private Response response;
    @SerializedName("comment")
    @Expose
    private String comment;

    @Override
    public String toString() {
        return "http_response_code=" + httpResponseCode
                + " POST_Submit=" + (response == null ? null : response.getPOSTSubmit())
                + " contact_id=" + (response == null ? null : response.getContactId())
                + " comment=" + comment;
    }
}
