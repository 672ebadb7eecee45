/**
 * Stand-in for the chat SDK's private chat: one user's open chat with one opponent. What it sends is
 * stored in their dialog and delivered, on the main thread, to the opponent's open chats with this user.
 */
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.ChatServer;

import java.util.Arrays;

public class QBPrivateChat {
    private final Integer userId;
    private final Integer opponentId;
    private final QBMessageListener listener;

    QBPrivateChat(Integer userId, Integer opponentId, QBMessageListener listener) {
        this.userId = userId;
        this.opponentId = opponentId;
        this.listener = listener;
    }

    public void sendMessage(final QBChatMessage message) {
        message.setSenderId(userId);
        message.setDateSent(System.currentTimeMillis() / 1000);
        QBDialog own = ChatServer.dialog(userId, opponentId);
        QBDialog other = ChatServer.dialog(opponentId, userId);
        ChatServer.messages.get(own.getDialogId()).add(message);
        for (QBDialog dialog : Arrays.asList(own, other)) {
            dialog.setLastMessage(message.getBody());
            dialog.setLastMessageDateSent(message.getDateSent());
        }
        other.setUnreadMessageCount(other.getUnreadMessageCount() + 1);
        for (final QBPrivateChat chat : ChatServer.openChats) {
            if (chat.userId.equals(opponentId) && chat.opponentId.equals(userId)) {
                ChatServer.post(new Runnable() {
                    @Override
                    public void run() {
                        chat.listener.processMessage(chat, message);
                    }
                });
            }
        }
    }

    public void close() {
        ChatServer.openChats.remove(this);
    }
}
