/*
 * Signs a user in, opens MainActivity and logs out through the menu. It checks that the login
 * screen is started and that the saved user, the password and the chat session are gone. A new
 * MainActivity must then send the user straight back to login.
 */
package com.base.swapi;

import android.os.Looper;

import com.base.swapi.authorization.LoginActivity;
import com.base.swapi.chat.ChatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutReturnsToLogin() throws Exception {
        Neighbours.signIn(Neighbours.registerWithChat("Logout", 52.52, 13.40));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles so the chat login finishes, because a current chat user must exist before logging
        // out.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ChatService.getInstance().getCurrentUser());

        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(Utilities.getLocalUser(main));
        assertNull(Utilities.getSavedPassword(main));
        assertTrue(main.isFinishing());
        assertNull(ChatService.getInstance().getCurrentUser());

        // With nothing stored, a fresh MainActivity starts LoginActivity and finishes itself at
        // once.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
