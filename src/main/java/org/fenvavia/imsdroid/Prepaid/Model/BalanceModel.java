/*
 * Gson-mapped envelope for the balance lookup that PrepaidService returns. It carries an HTTP
 * status code, a nested BalanceResponse and a free-text comment. Each @SerializedName fixes the
 * JSON key, so Java field names can change without affecting parsing.
 */
package org.fenvavia.imsdroid.Prepaid.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BalanceModel {
    /**
     * Boxed Integer, so the value is null when the key is absent; callers must null-check before
     * unboxing.
     */
    @SerializedName("http_response_code")
    @Expose
    private Integer httpResponseCode;
    /**
     * The Java name differs from the JSON key "response"; the annotation, not the field name,
     * decides the mapping.
     */
    @SerializedName("response")
    @Expose
    private org.fenvavia.imsdroid.Prepaid.Model.BalanceResponse mBalanceResponse;

    /**
     * Stays null unless the payload includes a "comment" key.
     */
    @SerializedName("comment")
    @Expose
    private String comment;

    /**
     * No args constructor for use in serialization
     *
     */
    public BalanceModel() {
    }

    /**
     *
     * @return
     * The httpResponseCode
     */
    public Integer getHttpResponseCode() {
        return httpResponseCode;
    }

    /**
     *
     * @param httpResponseCode
     * The http_response_code
     */
    public void setHttpResponseCode(Integer httpResponseCode) {
        this.httpResponseCode = httpResponseCode;
    }

    /**
     *
     * @return
     * The mBalanceResponse
     */
    public org.fenvavia.imsdroid.Prepaid.Model.BalanceResponse getBalanceResponse() {
        return mBalanceResponse;
    }

    /**
     *
     * @param balanceResponse
     * The mBalanceResponse
     */
    public void setBalanceResponse(org.fenvavia.imsdroid.Prepaid.Model.BalanceResponse balanceResponse) {
        this.mBalanceResponse = balanceResponse;
    }

    /**
     *
     * @return
     * The comment
     */
    public String getComment() {
        return comment;
    }

    /**
     *
     * @param comment
     * The comment
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

}
