/*
 * Gson model of the reply to a contact edit: the HTTP status code, a comment, and a nested
 * PutResponse object read from the response key that carries a PUT_Submit flag. Any of the three
 * stays null when its key is absent.
 */
package org.fenvavia.imsdroid.Contacts.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EditContactResponse {

    @SerializedName("http_response_code")
    @Expose
    private Integer httpResponseCode;
    @SerializedName("response")
    @Expose
    private PutResponse response;
    @SerializedName("comment")
    @Expose
    private String comment;

    public Integer getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(Integer httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public PutResponse getResponse() {
        return response;
    }

    public void setResponse(PutResponse response) {
        this.response = response;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
