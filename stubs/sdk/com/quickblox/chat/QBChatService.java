/**
 * Stand-in for the chat SDK's chat service: a chat connection signed in as one user (each instance is one
 * connection, so a process can hold several users' connections). It lists and creates that user's private
 * dialogs, reads their history and opens private chats.
 */
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.ChatServer;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;

public class QBChatService {
    private Integer userId;

    /** Signs in with login and password, gives the user its chat id, then onSuccess() or onError(errors). */
    public void login(QBUser user, QBEntityCallbackImpl callback) {
        for (QBUser known : ChatServer.users) {
            if (known.getLogin().equals(user.getLogin()) && known.getPassword().equals(user.getPassword())) {
                user.setId(known.getId());
                userId = known.getId();
                ChatServer.answer(callback, null, null);
                return;
            }
        }
        ChatServer.answer(callback, null, "Unauthorized");
    }

    public void getChatDialogs(QBEntityCallbackImpl<ArrayList<QBDialog>> callback) {
        if (userId == null) {
            ChatServer.answer(callback, null, "Unauthorized");
            return;
        }
        ChatServer.answer(callback, new ArrayList<QBDialog>(ChatServer.dialogs(userId).values()), null);
    }

    /** The private dialog with the opponent, made when there is none yet. */
    public void createPrivateDialog(Integer opponentId, QBEntityCallbackImpl<QBDialog> callback) {
        ChatServer.answer(callback, ChatServer.dialog(userId, opponentId), null);
    }

    /** The dialog's messages, oldest first; reading them marks the dialog read for this user. */
    public void getDialogMessages(QBDialog dialog, QBEntityCallbackImpl<ArrayList<QBChatMessage>> callback) {
        for (QBDialog own : ChatServer.dialogs(userId).values()) {
            if (own.getDialogId().equals(dialog.getDialogId())) {
                own.setUnreadMessageCount(0);
            }
        }
        ChatServer.answer(callback, new ArrayList<QBChatMessage>(ChatServer.messages.get(dialog.getDialogId())), null);
    }

    public QBPrivateChat createPrivateChat(Integer opponentId, QBMessageListener listener) {
        QBPrivateChat chat = new QBPrivateChat(userId, opponentId, listener);
        ChatServer.openChats.add(chat);
        return chat;
    }
}
