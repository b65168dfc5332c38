package org.fenvavia.imsdroid.Model.VideoMailSettings;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson reply of the videomail settings GET and PUT. The settings are null when the JSON has no
 * "response" object.
 */
public class VideoMailSettingsResponse {

    @SerializedName("response")
    @Expose
    private Response response;

    public Response getResponse() {
        return response;
    }
}
