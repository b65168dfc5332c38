package org.fenvavia.imsdroid.Competence.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Gson model of the competence list of an account, also returned by the competence change. The
 * list is null when the JSON has no "response" key.
 */
public class GetCompetence {

    @SerializedName("response")
    @Expose
    private ArrayList<Response> response = null;

    public ArrayList<Response> getResponse() {
        return response;
    }
}
