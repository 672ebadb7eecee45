/** Stand-in for the chat SDK's users API: signs users up on the chat server and looks them up by chat id. */
package com.quickblox.users;

import com.quickblox.core.ChatServer;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collection;

public class QBUsers {
    /** Keeps the user (login, password, e-mail) and gives it the next chat id. */
    public static void signUp(QBUser user, QBEntityCallbackImpl<QBUser> callback) {
        ChatServer.users.add(user);
        user.setId(ChatServer.users.size());
        ChatServer.answer(callback, user, null);
    }

    /** The known users among the ids, without their passwords. */
    public static void getUsersByIDs(Collection<Integer> ids, QBEntityCallbackImpl<ArrayList<QBUser>> callback) {
        ArrayList<QBUser> found = new ArrayList<QBUser>();
        for (QBUser user : ChatServer.users) {
            if (ids.contains(user.getId())) {
                QBUser copy = new QBUser(user.getLogin());
                copy.setId(user.getId());
                found.add(copy);
            }
        }
        ChatServer.answer(callback, found, null);
    }
}
