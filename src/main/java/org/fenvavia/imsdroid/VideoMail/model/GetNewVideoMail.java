/*
 * Holds a parsed reply with three JSON keys, which Gson fills by reflection using the
 * SerializedName strings, so renaming a Java field is harmless but changing a key string breaks
 * binding.
 */
package org.fenvavia.imsdroid.VideoMail.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetNewVideoMail {

    @SerializedName("http_response_code")
    @Expose
    private String httpResponseCode;
    @SerializedName("response")
    @Expose
    private Response response = null;
    @SerializedName("comment")
    @Expose
    private String comment;

    public String getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(String httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public Response getResponse() {
        return response;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Counts messages through the nested response; if the JSON lacked a response key, that field
     * stays null and this call throws NullPointerException.
     */
    public int getResponseCount (){
        return response.getMessages().size();
    }

}
