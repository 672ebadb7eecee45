/**
 * Stand-in for the chat SDK's dialog model: a private dialog of two users (its occupants) as one of them
 * sees it: the last message, its sent time (seconds) and that user's unread count.
 */
package com.quickblox.chat.model;

import java.io.Serializable;
import java.util.ArrayList;

public class QBDialog implements Serializable {
    private String dialogId;
    private ArrayList<Integer> occupants;
    private String lastMessage;
    private long lastMessageDateSent;
    private int unreadMessageCount;

    public QBDialog(String dialogId, ArrayList<Integer> occupants) {
        this.dialogId = dialogId;
        this.occupants = occupants;
    }

    public String getDialogId() {
        return dialogId;
    }

    public ArrayList<Integer> getOccupants() {
        return occupants;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }
}
