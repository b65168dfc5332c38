package org.fenvavia.imsdroid.Model.ChangePassword;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson reply of a password change. Only its text form is used, for the log.
 */
public class ChangePasswordResponse {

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
                + " password_modified=" + (response == null ? null : response.getPasswordModified())
                + " comment=" + comment;
    }
}
