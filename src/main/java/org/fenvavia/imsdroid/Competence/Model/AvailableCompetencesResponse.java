package org.fenvavia.imsdroid.Competence.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One competence the account may switch to. The name is null when the key is absent.
 */
public class AvailableCompetencesResponse {

    @SerializedName("competence")
    @Expose
    private String competence;

    public String getCompetence() {
        return competence;
    }
}
