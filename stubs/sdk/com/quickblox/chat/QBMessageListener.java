/** Stand-in for the chat SDK's message listener: told of each message that reaches an open private chat. */
package com.quickblox.chat;

import com.quickblox.chat.model.QBChatMessage;

public interface QBMessageListener {
    void processMessage(QBPrivateChat chat, QBChatMessage message);
}
