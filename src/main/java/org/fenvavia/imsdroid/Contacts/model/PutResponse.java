/*
 * Gson model of the object nested under response in an edit reply, holding one Boolean read from
 * PUT_Submit.
 */
package org.fenvavia.imsdroid.Contacts.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PutResponse {
    @SerializedName("PUT_Submit")
    @Expose
    private Boolean putSubmit;

    public Boolean getPutSubmit() {
        return putSubmit;
    }

    public void setPutSubmit(Boolean putSubmit) {
        this.putSubmit = putSubmit;
    }
}
