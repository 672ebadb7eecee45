/*
 * Declares the same two calls as Chat, sending a QuickBlox chat message and release, each able to
 * throw XMPPException.
 */
package com.base.swapi.chat;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public interface ChatManager {
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException;
    public void release() throws XMPPException;
}
