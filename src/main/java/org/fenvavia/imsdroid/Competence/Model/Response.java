/*
 * Gson model of one competence entry with two strings read from the keys competence and type_comp;
 * these match the first two fields of GetCompetenceMediaTypeResponse.
 */
package org.fenvavia.imsdroid.Competence.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Response {

    @SerializedName("competence")
    @Expose
    private String competence;
    @SerializedName("type_comp")
    @Expose
    private String typeComp;


    public String getCompetence() {
        return competence;
    }

    public void setCompetence(String competence) {
        this.competence = competence;
    }

    public String getTypeComp() {
        return typeComp;
    }

    public void setTypeComp(String typeComp) {
        this.typeComp = typeComp;
    }




}
