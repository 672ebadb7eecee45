/*
 * Drives the password-reset screen against the shared in-memory Backend: send types an address,
 * clicks the reset button and returns the latest toast. The test covers an empty address, an
 * unknown one, a registered one and a server that drops every request. Only the registered address
 * moves on to the login screen, and it shows no toast.
 */
package com.base.swapi;

import android.app.Activity;
import android.widget.EditText;

import com.base.swapi.authorization.LoginActivity;
import com.base.swapi.authorization.ResetPasswordActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @Test
    public void answersEmptyUnknownAndKnownAddress() throws Exception {
        String known = Neighbours.register("Reset", 52.52, 13.40).getString("email");
        Activity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        // An empty address gets the generic error rather than the unknown-address one, because the
        // Backend answers it with "noemail" and not "emailnotfound".
        assertEquals("Unknown Error contact support please", send(reset, ""));
        assertEquals("Unknown E-Mail!", send(reset, "nobody@example.org"));
        assertNull(shadowOf(reset).getNextStartedActivity());
        assertNull(send(reset, known));
        assertEquals(LoginActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        // Backend.start returns the one shared instance, so down must be cleared in finally or
        // later tests would find the server dead.
        Backend.start().down = true;
        try {
            assertEquals("Unknown Error contact support please", send(reset, known));
            assertNull(shadowOf(reset).getNextStartedActivity());
        } finally {
            Backend.start().down = false;
        }
    }

    /** Sends the address; answers the message shown, if any. */
    private static String send(Activity reset, String email) throws InterruptedException {
        // Clearing earlier toasts first means a null result means this click showed none.
        ShadowToast.reset();
        ((EditText) reset.findViewById(R.id.resetPass_email)).setText(email);
        reset.findViewById(R.id.resetPass_resetBtn).performClick();
        LoginTest.settle();
        return ShadowToast.getTextOfLatestToast();
    }
}
