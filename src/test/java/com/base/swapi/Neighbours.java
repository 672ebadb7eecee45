package com.base.swapi;

import android.content.Context;
import android.os.Looper;

import com.base.swapi.connection.CNetworkManager;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: neighbours registered in the backend stand-in (names made unique per run, since the
 * stand-in lives as long as the JVM), and the one signed in on this device as a login stores it.
 */
final class Neighbours {
    private static final AtomicInteger count = new AtomicInteger();

    /** Registers a neighbour living at the given place; answers the backend's user. */
    static JSONObject register(String name, double latitude, double longitude) {
        Backend backend = Backend.start();
        String nickname = name + count.incrementAndGet();
        String id = new CNetworkManager(context()).register(nickname, "password1", nickname + "@example.org", "Berlin",
                String.valueOf(latitude), String.valueOf(longitude));
        return backend.users.get(Integer.parseInt(id) - 1);
    }

    /** Also gives the neighbour a chat account, as registration does (login: the zero-padded id). */
    static JSONObject registerWithChat(String name, double latitude, double longitude) throws Exception {
        JSONObject user = register(name, latitude, longitude);
        String id = user.getString("id");
        final QBUser chatUser = new QBUser(id.length() < 2 ? "0" + id : id);
        chatUser.setPassword("password1");
        QBAuth.createSession(new QBEntityCallbackImpl<QBSession>() {
            @Override
            public void onSuccess(QBSession session, android.os.Bundle bundle) {
                QBUsers.signUp(chatUser, new QBEntityCallbackImpl<QBUser>());
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return user;
    }

    /** Stores the neighbour on this device as LoginActivity does after a login. */
    static JSONObject signIn(JSONObject user) throws Exception {
        JSONObject stored = new CNetworkManager(context()).login(user.getString("nickname"), "password1");
        assertNotNull(stored);
        Utilities.saveLocalUser(context(), stored);
        Utilities.saveImagePath(context(), stored.isNull("avatarPath") ? "error" : stored.getString("avatarPath"));
        Utilities.savePassword(context(), "password1");
        return stored;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
