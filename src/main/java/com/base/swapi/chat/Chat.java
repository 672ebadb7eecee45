/*
 * Declares a chat contract of two calls, sending a QuickBlox chat message and release, which may
 * throw XMPP exceptions.
 */
package com.base.swapi.chat;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public interface Chat {
    public void sendMessage(QBChatMessage message) throws XMPPException, SmackException.NotConnectedException;
    public void release() throws XMPPException;
}
