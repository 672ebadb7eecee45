/*
 * A process-wide chat session created by initIfNeed; getInstance returns null before that. It
 * holds the chat connection object, the user set by a successful login, and an id-to-user map that
 * getDialogs fills. getOpponentIDForPrivateDialog compares against the current user, so login must
 * have succeeded first. logout swaps in a fresh chat service and clears the current user but keeps
 * the cached dialog users.
 */
package com.base.swapi.chat;

import android.content.Context;
import android.os.Bundle;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's chat session: the chat connection, the signed-in user and the users of its dialogs.
 */
public class ChatService {

    private static ChatService instance;

    /**
     * Package-private so ChatActivity and PrivateChatImpl in this package use the connection
     * directly.
     */
    QBChatService chatService = new QBChatService();
    private QBUser currentUser;
    private Map<Integer, QBUser> dialogsUsers = new HashMap<Integer, QBUser>();

    /**
     * Creates the chat session unless there is one; true when it did so now.
     */
    public static boolean initIfNeed(Context context) {
        if (instance != null) {
            return false;
        }
        instance = new ChatService();
        return true;
    }

    public static ChatService getInstance() {
        return instance;
    }

    /**
     * Signs the user in to the chat (the user gets its chat id), then onSuccess() or onError(errors).
     */
    public void login(final QBUser user, final QBEntityCallbackImpl callback) {
        chatService.login(user, new QBEntityCallbackImpl<Void>() {
            @Override
            public void onSuccess() {
                // The current user is stored only on success.
                currentUser = user;
                callback.onSuccess();
            }

            @Override
            public void onError(List<String> errors) {
                callback.onError(errors);
            }
        });
    }

    public void logout() {
        chatService = new QBChatService();
        currentUser = null;
    }

    public QBUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Loads the current user's dialogs and their users, then onSuccess(ArrayList of QBDialog, Bundle).
     */
    public void getDialogs(final QBEntityCallbackImpl callback) {
        chatService.getChatDialogs(new QBEntityCallbackImpl<ArrayList<QBDialog>>() {
            @Override
            public void onSuccess(final ArrayList<QBDialog> dialogs, final Bundle params) {
                // Occupant ids of every dialog are gathered with duplicates, e.g. dialogs with
                // [1,2] and [1,3] give [1,2,1,3].
                List<Integer> ids = new ArrayList<Integer>();
                for (QBDialog dialog : dialogs) {
                    ids.addAll(dialog.getOccupants());
                }
                QBUsers.getUsersByIDs(ids, new QBEntityCallbackImpl<ArrayList<QBUser>>() {
                    @Override
                    public void onSuccess(ArrayList<QBUser> users, Bundle bundle) {
                        for (QBUser user : users) {
                            // Keyed by id, so a repeated user just overwrites its own entry.
                            dialogsUsers.put(user.getId(), user);
                        }
                        // The caller receives the original dialogs and params only after the users
                        // are cached, so lookups in getDialogsUsers work inside its onSuccess.
                        callback.onSuccess(dialogs, params);
                    }
                });
            }

            @Override
            public void onError(List<String> errors) {
                callback.onError(errors);
            }
        });
    }

    public Map<Integer, QBUser> getDialogsUsers() {
        return dialogsUsers;
    }

    public Integer getOpponentIDForPrivateDialog(QBDialog dialog) {
        for (Integer id : dialog.getOccupants()) {
            // equals compares the Integer values, not object identity.
            if (!id.equals(currentUser.getId())) {
                return id;
            }
        }
        // Null when no occupant differs from the current user.
        return null;
    }
}
