package org.fenvavia.imsdroid.Model.ChangePassword;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson body for a password change. A missing password_modified key leaves the Boolean null, so
 * check it before unboxing.
 */
public class Response {
    @SerializedName("password_modified")
    @Expose
    private Boolean passwordModified;

    /**
     * No args constructor for use in serialization
     *
     */
    public Response() {
    }

    /**
     *
     * @return
     * The passwordModified
     */
    public Boolean getPasswordModified() {
        return passwordModified;
    }

    /**
     *
     * @param passwordModified
     * The password_modified
     */
    public void setPasswordModified(Boolean passwordModified) {
        this.passwordModified = passwordModified;
    }

}
