/*
 * Gson model of the reply to the competence read that sends the available query value: an HTTP
 * status code, a list of AvailableCompetencesResponse entries and a comment. The list starts as
 * null and has only a getter, so it is filled only by Gson from the response key.
 */
package org.fenvavia.imsdroid.Competence.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AvailableCompetences {

    @SerializedName("http_response_code")
    @Expose
    private Integer httpResponseCode;
    @SerializedName("response")
    @Expose
    private List<AvailableCompetencesResponse> response = null;
    @SerializedName("comment")
    @Expose
    private String comment;

    public Integer getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(Integer httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public List<AvailableCompetencesResponse> getResponse() {
        return response;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
