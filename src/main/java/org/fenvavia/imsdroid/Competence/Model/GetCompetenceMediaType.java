/*
 * Gson model of the media-type competence reply read by CompetenceService.getCompetenceMediaType:
 * the HTTP status code, a list of GetCompetenceMediaTypeResponse entries and a comment. The keys
 * http_response_code, response and comment match the other reply models, so only the element type
 * of the list differs.
 */
package org.fenvavia.imsdroid.Competence.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * POJO
 * Get Competence
 * When extract data from retrofit
 */
public class GetCompetenceMediaType {


    @SerializedName("http_response_code")
    @Expose
    private Integer httpResponseCode;
    /**
     * Stays null when the JSON has no response key.
     */
    @SerializedName("response")
    @Expose
    private List<GetCompetenceMediaTypeResponse> response = null;
    @SerializedName("comment")
    @Expose
    private String comment;

    public Integer getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(Integer httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public List<GetCompetenceMediaTypeResponse> getResponse() {
        return response;
    }

    public void setResponse(List<GetCompetenceMediaTypeResponse> response) {
        this.response = response;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
