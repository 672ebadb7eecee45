/** Stand-in for the chat SDK's authentication: opens the application session that signing up goes through. */
package com.quickblox.auth;

import com.quickblox.auth.model.QBSession;
import com.quickblox.core.ChatServer;
import com.quickblox.core.QBEntityCallbackImpl;

public class QBAuth {
    public static void createSession(QBEntityCallbackImpl<QBSession> callback) {
        ChatServer.answer(callback, new QBSession(), null);
    }
}
