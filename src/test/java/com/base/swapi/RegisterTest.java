/*
 * Walks registration from LoginActivity through RegisterDetailsActivity, the map place picker and
 * InviteFriendsActivity to the chat login, against the in-process Backend. Other tests drive the
 * register form's checks one field at a time, the terms button, and the invite screen's share
 * chooser and failed skip login. fill() types into the three fields and presses create. start()
 * opens whatever activity an intent names. settle() waits for the latest progress dialog to close
 * before draining the main looper.
 */
package com.base.swapi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.base.swapi.Registration.InviteFriendsActivity;
import com.base.swapi.Registration.RegisterDetailsActivity;
import com.base.swapi.administorial.TermsOfUse;
import com.base.swapi.authorization.LoginActivity;
import com.base.swapi.chat.ChatService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void newUserRegistersWithMapPlaceSkipsInviteAndReachesChat() throws Exception {
        Backend backend = Backend.start();
        // The fix at longitude 24.74 is 0.2° from the named Helsinki, beyond Places' 0.1° reach,
        // so the map opens on an unknown locality.
        Location fix = new Location("gps");
        fix.setLatitude(60.17);
        fix.setLongitude(24.74);
        shadowOf((LocationManager) Neighbours.context().getSystemService(LocationManager.class))
                .setLastKnownLocation("gps", fix);
        // Places.name stores the place for the rest of the run, because every test shares the one
        // geocoder shadow.
        Places.name(60.17, 24.94, "Helsinki");

        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.text_login_create).performClick();
        Activity register = start(shadowOf(login).getNextStartedActivity());

        register.findViewById(R.id.edit_register_place).performClick();
        Intent pick = shadowOf(register).getNextStartedActivity();
        Activity map = start(pick);
        TextView locality = (TextView) map.findViewById(R.id.map_locality);
        assertEquals(map.getString(R.string.unknownlocation), locality.getText().toString());
        View wrapper = ((ViewGroup) map.findViewById(R.id.map_container)).getChildAt(0);
        // Dragging left must move the map centre onto Helsinki; the user's stored longitude is
        // later checked against 24.94.
        touch(wrapper, MotionEvent.ACTION_DOWN, 300);
        touch(wrapper, MotionEvent.ACTION_MOVE, -1700);
        touch(wrapper, MotionEvent.ACTION_UP, -1700);
        assertEquals("Helsinki", locality.getText().toString());
        map.findViewById(R.id.map_confirm).performClick();
        // The map's result is handed back to the register screen by hand, as the system would on
        // finishing it.
        shadowOf(register).receiveResult(pick, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        register.findViewById(R.id.checkBox_tos).performClick();
        // nanoTime keeps the nickname and email unique, since earlier tests have already added
        // users to the shared Backend.
        fill(register, "Nele" + System.nanoTime(), System.nanoTime() + "@example.org", "geheim123");
        settle();
        Activity friends = start(shadowOf(register).getNextStartedActivity());
        // The newest user is the last one in the backend's list.
        JSONObject user = backend.users.get(backend.users.size() - 1);
        assertEquals("Helsinki", user.getString("city"));
        assertEquals(24.94, user.getDouble("longitude"), 0.001);

        // Skip logs in with the new account and starts the next screen, whose chat login idling
        // then completes.
        friends.findViewById(R.id.btn_tell_skip).performClick();
        settle();
        start(shadowOf(friends).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        String id = user.getString("id");
        assertEquals(id.length() < 2 ? "0" + id : id, ChatService.getInstance().getCurrentUser().getLogin());
    }

    @Test
    public void registrationRefusesEachInvalidFieldInOrderAndATakenNickname() throws Exception {
        JSONObject taken = Neighbours.register("Taken", 52.5, 13.4);
        RegisterDetailsActivity register = Robolectric.buildActivity(RegisterDetailsActivity.class).setup().get();
        int red = register.getResources().getColor(R.color.red);

        // Each fill presses create once; the fields are made valid one at a time, so each assert
        // sees the next check: terms, empty nickname, whitespace, empty email, email without "@",
        // empty password, a password under 8 signs, then a missing place.
        fill(register, "", "", "");
        assertEquals(register.getString(R.string.accepttos), ShadowToast.getTextOfLatestToast());
        register.findViewById(R.id.checkBox_tos).performClick();
        fill(register, "", "", "");
        assertEquals(red, hint(register, R.id.edit_register_username));
        fill(register, "a b", "", "");
        assertEquals(register.getString(R.string.whitespace), ShadowToast.getTextOfLatestToast());
        fill(register, "ab", "", "");
        assertEquals(red, hint(register, R.id.edit_register_email));
        fill(register, "ab", "a.example.org", "");
        assertEquals(register.getString(R.string.emailnotvalid), ShadowToast.getTextOfLatestToast());
        fill(register, "ab", "a@", "");
        assertEquals(red, hint(register, R.id.edit_register_password));
        fill(register, "ab", "a@", "1234567");
        assertEquals(register.getString(R.string.passwort8signs), ((TextView) register.findViewById(R.id.edit_register_password)).getHint().toString());
        fill(register, "ab", "a@", "12345678");
        assertEquals(red, hint(register, R.id.edit_register_place));

        register.findViewById(R.id.edit_register_place).performClick();
        Intent pick = shadowOf(register).getNextStartedActivity();
        // No place is named near (-60, -60), so the place field shows the unknown-location text.
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("lat", -60.0).putExtra("long", -60.0));
        assertEquals(register.getString(R.string.unknownlocation), ((TextView) register.findViewById(R.id.edit_register_place)).getText().toString());

        // A taken nickname must start no screen and show no extra toast; the backend being down
        // must also start no screen.
        int toasts = ShadowToast.shownToastCount();
        fill(register, taken.getString("nickname"), "new" + System.nanoTime() + "@example.org", "12345678");
        settle();
        assertNull(shadowOf(register).getNextStartedActivity());
        assertEquals(toasts, ShadowToast.shownToastCount());
        Backend.start().down = true;
        try {
            fill(register, "new" + System.nanoTime(), "new" + System.nanoTime() + "@example.org", "12345678");
            settle();
            assertNull(shadowOf(register).getNextStartedActivity());
        } finally {
            // Reset in finally, because every test shares the one Backend and would otherwise see
            // it down.
            Backend.start().down = false;
        }
    }

    @Test
    public void termsButtonShowsTheTerms() throws Exception {
        Activity register = Robolectric.buildActivity(RegisterDetailsActivity.class).setup().get();
        register.findViewById(R.id.button_tos).performClick();
        Intent terms = shadowOf(register).getNextStartedActivity();
        assertEquals(TermsOfUse.class.getName(), terms.getComponent().getClassName());
        ArrayList<View> found = new ArrayList<View>();
        // The terms screen must show the terms text in exactly one view.
        start(terms).getWindow().getDecorView().findViewsWithText(found, register.getString(R.string.terms_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void inviteOffersTheShareTextAndAFailedSkipLoginSaysSo() throws Exception {
        Backend.start();
        // These credentials match no account, so the skip button's login fails.
        Intent intent = new Intent(Neighbours.context(), InviteFriendsActivity.class)
                .putExtra("email", "nobody@example.org").putExtra("password", "wrongpass");
        Activity friends = Robolectric.buildActivity(InviteFriendsActivity.class, intent).setup().get();
        friends.findViewById(R.id.btn_tell_friends).performClick();
        Intent chooser = shadowOf(friends).getNextStartedActivity();
        // Telling friends starts a chooser that wraps a share intent carrying the share text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(friends.getString(R.string.shareSwapi), share.getStringExtra(Intent.EXTRA_TEXT));

        friends.findViewById(R.id.btn_tell_skip).performClick();
        settle();
        // A failed login toasts a message starting "Login fehlgeschlagen" and starts no screen.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login fehlgeschlagen"));
        assertNull(shadowOf(friends).getNextStartedActivity());
    }

    private static void fill(Activity register, String nickname, String email, String password) {
        ((EditText) register.findViewById(R.id.edit_register_username)).setText(nickname);
        ((EditText) register.findViewById(R.id.edit_register_email)).setText(email);
        ((EditText) register.findViewById(R.id.edit_register_password)).setText(password);
        register.findViewById(R.id.btn_register_createacc).performClick();
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 100, 0));
    }

    private static int hint(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentHintTextColor();
    }

    /** Waits (up to 5 s) until the latest dialog, a background task's progress, is hidden; then idles. */
    private static void settle() throws InterruptedException {
        // Needs some dialog to have been shown; the latest one is taken to be the background
        // task's progress.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls up to 50 times 100 ms, idling each pass so that the task's result can dismiss the
        // dialog.
        for (int i = 0; i < 50 && progress.isShowing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Loads the class the intent's component names, so it opens any screen a test saw started,
        // with that intent.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
