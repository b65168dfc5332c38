package org.fenvavia.imsdroid.VideoMail.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The new video messages of the account. The list is null when the JSON has no "messages" key.
 */
public class Response {

    @SerializedName("messages")
    @Expose
    private List<Message> messages = null;

    public List<Message> getMessages() {
        return messages;
    }
}
