/*
 * Holds a notification server's reply as Gson maps it: each JSON key named in @SerializedName
 * fills the field below it. @Expose keeps each field in play even when Gson is set to skip fields
 * without that annotation.
 */
package org.fenvavia.imsdroid.Services.Impl.FCM.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class APIBasicResponse {

    /**
     * Boxed types stay null when the reply omits a key, so callers must null-check before
     * unboxing.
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
