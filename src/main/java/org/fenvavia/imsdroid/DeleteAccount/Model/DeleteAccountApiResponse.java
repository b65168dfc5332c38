/*
 * Gson model for the account deletion reply: the top-level http_response_code, the nested
 * requestUserAccountDeletion object mapped to DeleteAccount, and an optional comment string.
 */
package org.fenvavia.imsdroid.DeleteAccount.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeleteAccountApiResponse {
    /*
    {
    "http_response_code": 200,
    "requestUserAccountDeletion": {
    "code_status": 0,
    "message": "erreur mail"
        }
    }
*/
    @SerializedName("http_response_code")
    @Expose
    private Integer httpResponseCode;
    /**
     * Stays null when the reply has no requestUserAccountDeletion key, so callers must check
     * before reading it.
     */
    @SerializedName("requestUserAccountDeletion")
    @Expose
    private DeleteAccount response = null;
    @SerializedName("comment")
    @Expose
    private String comment;

    /**
     * Boxed Integer, so a missing code reads as null rather than 0.
     */
    public Integer getHttpResponseCode() {
        return httpResponseCode;
    }

    public void setHttpResponseCode(Integer httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    public DeleteAccount getResponse() {
        return response;
    }

    public void setResponse(DeleteAccount response) {
        this.response = response;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
