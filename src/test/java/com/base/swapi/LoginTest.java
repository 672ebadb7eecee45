/*
 * Drives LoginActivity through its fields and login button. Cases are a successful login by email
 * and by nickname, local checks on empty fields, a wrong password, and a backend whose down flag
 * is set. login() builds a new screen each time and settle() waits for its progress dialog to
 * close, so every assertion sees the finished request.
 */
package com.base.swapi;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.base.swapi.authorization.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logsInByEmailAndByNickname() throws Exception {
        // avatarPath is set on the returned user, and the login must save it as the image path.
        JSONObject user = Neighbours.register("Login", 52.52, 13.40).put("avatarPath", "A9");
        for (String identifier : new String[]{user.getString("email"), user.getString("nickname")}) {
            // Clears the app's preferences before each identifier so the second pass cannot
            // succeed on the first one's saved user and password.
            Neighbours.context().getSharedPreferences("com.base.swapi", 0).edit().clear().commit();
            Activity login = login(identifier, "password1");
            assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
            assertEquals(user.getInt("id"), Utilities.getLocalUser(login).getId());
            assertEquals("password1", Utilities.getSavedPassword(login));
            assertEquals("A9", Utilities.getSavedImagePath(login));
        }
    }

    @Test
    public void refusesEmptyFieldsAndWrongPassword() throws Exception {
        int red = Neighbours.context().getResources().getColor(R.color.indi_red);
        // An empty identifier turns only its own hint red, and an empty password only the password
        // hint.
        Activity login = login("", "password1");
        assertEquals(red, field(login, R.id.edit_login_Identifier).getCurrentHintTextColor());
        assertNotEquals(red, field(login, R.id.edit_login_pass).getCurrentHintTextColor());
        login = login("somebody", "");
        assertNotEquals(red, field(login, R.id.edit_login_Identifier).getCurrentHintTextColor());
        assertEquals(red, field(login, R.id.edit_login_pass).getCurrentHintTextColor());
        // No dialog appeared, so neither empty case started a request.
        assertNull(ShadowDialog.getLatestDialog());

        JSONObject user = Neighbours.register("Wrong", 52.52, 13.40);
        login = login(user.getString("nickname"), "password2");
        // A wrong password ends with the failure toast, no next screen and no saved user.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login fehlgeschlagen! "));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(Utilities.getLocalUser(login));
    }

    @Test
    public void aFailedRequestSaysLoginFailed() throws Exception {
        JSONObject user = Neighbours.register("Offline", 52.52, 13.40);
        Backend.start().down = true;
        try {
            Activity login = login(user.getString("nickname"), "password1");
            // The progress dialog was shown and closed again, and the failed request gives the
            // same toast as a wrong password.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login fehlgeschlagen! "));
            assertNull(shadowOf(login).getNextStartedActivity());
        } finally {
            // Cleared in finally so a failed assertion does not leave the flag set for later
            // tests.
            Backend.start().down = false;
        }
    }

    /** Types the credentials into a new login screen, taps login and waits for the answer. */
    private static Activity login(String identifier, String password) throws InterruptedException {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        field(login, R.id.edit_login_Identifier).setText(identifier);
        field(login, R.id.edit_login_pass).setText(password);
        login.findViewById(R.id.button_login_login).performClick();
        settle();
        return login;
    }

    /** Waits until the screen's progress dialog (its background task) is gone, if it showed one. */
    static void settle() throws InterruptedException {
        // Polls at most 200 times at 50 ms each, about 10 s, and returns at once if no dialog was
        // ever shown.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static EditText field(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }
}
