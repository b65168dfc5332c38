/*
 * Holds the balance details nested under "response" in BalanceModel, mapped from camelCase JSON
 * keys through Gson annotations. It exposes plain getters and setters, plus a toString that joins
 * every field into one line for logging. All fields are boxed or object types, so any key missing
 * from the payload leaves its field null rather than a default value.
 */
package org.fenvavia.imsdroid.Prepaid.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class BalanceResponse {
    /**
     * Integer here, so a quoted or non-numeric uid in the JSON would not map to this field.
     */
    @SerializedName("uid")
    @Expose
    private Integer uid;
    @SerializedName("balanceId")
    @Expose
    private String balanceId;
    @SerializedName("unitSymbol")
    @Expose
    private String unitSymbol;
    /**
     * BigDecimal keeps the amount's decimal digits and scale exactly: 12.30 keeps scale 2 and
     * prints as "12.30", with no binary floating-point rounding.
     */
    @SerializedName("credit")
    @Expose
    private BigDecimal credit;
    /**
     * Kept as the raw string from the payload; no date parsing happens in this class.
     */
    @SerializedName("validityEndDate")
    @Expose
    private String validityEndDate;

    /**
     * No args constructor for use in serialization
     *
     */
    public BalanceResponse() {
    }

    /**
     *
     * @return
     * The uid
     */
    public Integer getUid() {
        return uid;
    }

    /**
     *
     * @param uid
     * The uid
     */
    public void setUid(Integer uid) {
        this.uid = uid;
    }

    /**
     *
     * @return
     * The balanceId
     */
    public String getBalanceId() {
        return balanceId;
    }

    /**
     *
     * @param balanceId
     * The balanceId
     */
    public void setBalanceId(String balanceId) {
        this.balanceId = balanceId;
    }

    /**
     *
     * @return
     * The unitSymbol
     */
    public String getUnitSymbol() {
        return unitSymbol;
    }

    /**
     *
     * @param unitSymbol
     * The unitSymbol
     */
    public void setUnitSymbol(String unitSymbol) {
        this.unitSymbol = unitSymbol;
    }

    /**
     *
     * @return
     * The credit
     */
    public BigDecimal getCredit() {
        return credit;
    }

    /**
     *
     * @param credit
     * The credit
     */
    public void setCredit(BigDecimal credit) {
        this.credit = credit;
    }

    /**
     *
     * @return
     * The validityEndDate
     */
    public String getValidityEndDate() {
        return validityEndDate;
    }

    /**
     *
     * @param validityEndDate
     * The validityEndDate
     */
    public void setValidityEndDate(String validityEndDate) {
        this.validityEndDate = validityEndDate;
    }

    @Override
    public String toString() {
        // Builds "Uid: 7 / balanceId: … / credit: 12.30 / …", joining fields with " / ". String
        // concatenation prints missing fields as "null" rather than throwing.
        return "Uid: " + getUid() +" / " +
                "balanceId: " + getBalanceId() + " / " +
                "unitSymbol: " + getUnitSymbol() + " / " +
                "credit: " + getCredit() + " / " +
                "validityEndDate: " + getValidityEndDate();
    }
}
