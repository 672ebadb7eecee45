/*
 * Links one private chat to a ChatActivity: the constructor creates the chat with the opponent on
 * the shared chat service and registers itself as its message listener. sendMessage and release
 * pass through to that chat, and each received message goes to the activity's showMessage.
 */
package com.base.swapi.chat;

import com.quickblox.chat.QBMessageListener;
import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

/**
 * The private chat of an open ChatActivity: sends to the opponent and shows what the opponent sends.
 */
public class PrivateChatImpl implements Chat, QBMessageListener {

    private ChatActivity chatActivity;
    private QBPrivateChat privateChat;

    public PrivateChatImpl(ChatActivity chatActivity, Integer opponentID) {
        this.chatActivity = chatActivity;
        // Requires ChatService to be initialised, or getInstance returns null.
        privateChat = ChatService.getInstance().chatService.createPrivateChat(opponentID, this);
    }

    @Override
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException {
        privateChat.sendMessage(message);
    }

    @Override
    public void release() throws XMPPException {
        privateChat.close();
    }

    @Override
    public void processMessage(QBPrivateChat chat, QBChatMessage message) {
        chatActivity.showMessage(message);
    }
}
