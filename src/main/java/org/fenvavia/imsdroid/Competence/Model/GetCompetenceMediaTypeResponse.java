/*
 * Gson model of one entry in the media-type competence list, holding four strings read from the
 * keys competence, type_comp, mediaType and muteAudioSourd.
 */
package org.fenvavia.imsdroid.Competence.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetCompetenceMediaTypeResponse {

    @SerializedName("competence")
    @Expose
    private String competence;
    @SerializedName("type_comp")
    @Expose
    private String typeComp;
    @SerializedName("mediaType")
    @Expose
    private String mediaType;
    /**
     * Has a getter but no setter, so only Gson fills it when parsing the reply; a missing key
     * leaves it null.
     */
    @SerializedName("muteAudioSourd")
    @Expose
    private String muteAudioSourd;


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

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMuteAudioSourd() {
        return muteAudioSourd;
    }

}
