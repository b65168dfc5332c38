/*
 * Maps one entry of a JSON reply onto eight fields, each bound by Gson through its SerializedName
 * key rather than the Java name; every field has a plain getter and setter, and a key missing from
 * the JSON leaves its field null.
 */
package org.fenvavia.imsdroid.VideoMail.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Message {
        /**
         * The raw number and the display form come from separate keys and are never derived from
         * each other here.
         */
        @SerializedName("call_number")
        @Expose
        private String callNumber;
        @SerializedName("call_number_to_display")
        @Expose
        private String callNumberToDisplay;
        @SerializedName("contact")
        @Expose
        private Object contact;
        @SerializedName("date_time")
        @Expose
        private Integer dateTime;
        @SerializedName("id")
        @Expose
        private String id;
        @SerializedName("media_url")
        @Expose
        private String mediaUrl;
        @SerializedName("msg_state")
        @Expose
        private String msgState;
        @SerializedName("thumbnail_file")
        @Expose
        private String thumbnailFile;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getMsgState() {
            return msgState;
        }

        public void setMsgState(String msgState) {
            this.msgState = msgState;
        }

        public String getCallNumberToDisplay() {
            return callNumberToDisplay;
        }

        public void setCallNumberToDisplay(String callNumberToDisplay) {
            this.callNumberToDisplay = callNumberToDisplay;
        }

        public String getCallNumber() {
            return callNumber;
        }

        public void setCallNumber(String callNumber) {
            this.callNumber = callNumber;
        }

        public Integer getDateTime() {
            return dateTime;
        }

        public void setDateTime(Integer dateTime) {
            this.dateTime = dateTime;
        }

        public String getMediaUrl() {
            return mediaUrl;
        }

        public void setMediaUrl(String mediaUrl) {
            this.mediaUrl = mediaUrl;
        }

        public String getThumbnailFile() {
            return thumbnailFile;
        }

        public void setThumbnailFile(String thumbnailFile) {
            this.thumbnailFile = thumbnailFile;
        }

        public Object getContact() {
            return contact;
        }

        public void setContact(Object contact) {
            this.contact = contact;
        }
}
