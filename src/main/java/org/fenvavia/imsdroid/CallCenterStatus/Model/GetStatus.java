package org.fenvavia.imsdroid.CallCenterStatus.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the call centre status reply. Any field whose key is missing from the JSON stays
 * null.
 */
public class GetStatus {

    /**
     * Boxed Integer: compared with 200 by unboxing, so a reply without this key throws
     * NullPointerException there.
     */
    @SerializedName("http_response_code")
    @Expose
    private Integer httpResponseCode;
    @SerializedName("response")
    @Expose
    private Response response;

    public Integer getHttpResponseCode() {
        return httpResponseCode;
    }

    public Response getResponse() {
        return response;
    }
}
