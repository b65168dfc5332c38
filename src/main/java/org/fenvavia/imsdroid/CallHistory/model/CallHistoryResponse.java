/*
 * Gson wrapper for a call-history API reply, holding a status code, a comment and the list of call
 * events. Its toString produces the string that the repository hashes and whose length it stores
 * to detect a shrunk server history.
 */
package org.fenvavia.imsdroid.CallHistory.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CallHistoryResponse {

    @SerializedName("http_response_code")
    @Expose
    private Integer httpResponseCode;
    /**
     * Stays null when the JSON has no "response" key. The repository checks for this before using
     * the list.
     */
    @SerializedName("response")
    @Expose
    private List<CallHistoryEvent> response = null;

    @SerializedName("comment")
    @Expose
    private String comment;

    public Integer getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(Integer httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public List<CallHistoryEvent> getResponse() {
        return response;
    }

    public void setResponse(List<CallHistoryEvent> response) {
        this.response = response;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Each event's line is followed by a tab. For two events the result is "a…;\tb…;\t", and an
     * empty list gives "". A null list also returns "", so both cases hash the same.
     */
    @Override
    public String toString() {
        StringBuilder l_sb = new StringBuilder();

        if (this.response == null) {
            return "";
        }

        for (CallHistoryEvent l_event : this.response) {
            l_sb.append(l_event.toString());
            l_sb.append("\t");
        }

        return (l_sb.toString());
    }
}
