/*
 * Gson data holder for a basic API reply, carrying an HTTP status code, a Boolean result flag and
 * a comment string, each mapped from the snake_case JSON key named in its annotation.
 */
package org.fenvavia.imsdroid.CallHistory.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class APIBasicResponse {
    /**
     * All three fields are boxed types, so a key missing from the JSON leaves the getter returning
     * null rather than 0 or false.
     */
    @SerializedName("http_response_code")
    @Expose
    private Integer httpResponseCode;
    @SerializedName("response")
    @Expose
    private Boolean response;

    @SerializedName("comment")
    @Expose
    private String comment;

    public Integer getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(Integer httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public Boolean getResponse() {
        return response;
    }

    public void setResponse(Boolean response) {
        this.response = response;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

}
