/**
 * Stand-in for the chat SDK's server: the users, their private dialogs and the messages, kept in memory
 * in this process. The state is static, so users signed in one after another (or side by side, each
 * through its own QBChatService) share one server. Answers reach the callbacks on the main thread.
 */
package com.quickblox.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.QBPrivateChat;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatServer {
    /** Signed-up users; a user's id is its position + 1. */
    public static final List<QBUser> users = new ArrayList<QBUser>();
    /** Message history by dialog id. */
    public static final Map<String, List<QBChatMessage>> messages = new HashMap<String, List<QBChatMessage>>();
    /** Private chats open now; new messages are delivered to them. */
    public static final List<QBPrivateChat> openChats = new ArrayList<QBPrivateChat>();
    private static final Map<Integer, Map<Integer, QBDialog>> dialogs = new HashMap<Integer, Map<Integer, QBDialog>>();

    /** A user's private dialogs, each as this user sees it, by opponent id. */
    public static Map<Integer, QBDialog> dialogs(Integer userId) {
        if (!dialogs.containsKey(userId)) {
            dialogs.put(userId, new LinkedHashMap<Integer, QBDialog>());
        }
        return dialogs.get(userId);
    }

    /** The private dialog of two users as the first sees it; made for both when new. */
    public static QBDialog dialog(Integer userId, Integer opponentId) {
        if (!dialogs(userId).containsKey(opponentId)) {
            String dialogId = String.valueOf(messages.size() + 1);
            messages.put(dialogId, new ArrayList<QBChatMessage>());
            ArrayList<Integer> occupants = new ArrayList<Integer>(Arrays.asList(userId, opponentId));
            dialogs(userId).put(opponentId, new QBDialog(dialogId, occupants));
            dialogs(opponentId).put(userId, new QBDialog(dialogId, occupants));
        }
        return dialogs(userId).get(opponentId);
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Answers on the main thread: onError(error) if there is one, else onSuccess(result, params), or onSuccess() without a result. */
    public static void answer(final QBEntityCallbackImpl callback, final Object result, final String error) {
        post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(Collections.singletonList(error));
                } else if (result != null) {
                    callback.onSuccess(result, new Bundle());
                } else {
                    callback.onSuccess();
                }
            }
        });
    }
}
