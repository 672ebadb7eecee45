/** Stand-in for the chat SDK's chat message: its text, and the sender's chat id and sent time (seconds) set when it is sent. */
package com.quickblox.chat.model;

public class QBChatMessage {
    private String body;
    private Integer senderId;
    private long dateSent;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }
}
