/*
 * Exercises ProfileActivity and EditActivity against the in-process Backend, with Neighbours
 * registering and signing in users and Places answering geocoder lookups. Tests open screens
 * through open(), read labels through text(), and drain the main looper through idle(). After
 * background work, they use RadarTest.settle(), which first waits for queued AsyncTasks. They
 * cover hidden unset fields and the chat button on another user's profile, and a full edit round
 * trip through dialogs and the map picker. They also cover server refusal and outage during save,
 * and an avatar pick that is rotated, uploaded and then shown.
 */
package com.base.swapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.base.swapi.Hashtags.Hashtag;
import com.base.swapi.chat.ChatActivity;
import com.base.swapi.compass.MapLocation;
import com.base.swapi.connection.CUser;
import com.base.swapi.connection.JSONHelper;
import com.base.swapi.profil.EditActivity;
import com.base.swapi.profil.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The profile (own and others'), editing it, and changing the avatar. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * setup runs the activity through create, start and resume, so its views exist and are laid
     * out before the test touches them.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Runs everything posted to the main looper so far, which delivers the callbacks of finished
     * background work and dialogs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profilesHideUnsetFieldsAndOfferEditingOrAChat() throws Exception {
        // Opening the profile without a user extra shows the signed-in user, so the edit button
        // appears and every unset field box stays hidden.
        JSONObject me = Neighbours.signIn(Neighbours.register("profile", 50.1, 8.6));
        ProfileActivity profile = open(ProfileActivity.class, new Intent());
        for (int id : new int[]{R.id.profile_hometown_box, R.id.profile_residence_box, R.id.profile_profession_box,
                R.id.profile_school_box, R.id.profile_sex_box, R.id.profileFullname, R.id.profileButtonsMenu}) {
            assertEquals(View.GONE, profile.findViewById(id).getVisibility());
        }
        assertEquals("No interests here yet", text(profile, R.id.profile_interests));
        // The registration year label must equal the first four characters of the backend's date
        // string.
        assertEquals(me.getString("date").substring(0, 4), text(profile, R.id.profile_registration_year));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.edit_profile_information).getVisibility());

        // The extras give the other user a hometown, an empty job that must still hide the
        // profession box, and gender "0", shown as male.
        JSONObject other = Neighbours.register("other", 50.1, 8.6).put("originCity", "Kiel").put("job", "").put("gender", "0");
        // A user extra shows someone else's profile: editing is hidden, and the private-message
        // button leads to a chat typed "user" that carries that user.
        profile = open(ProfileActivity.class, new Intent().putExtra("user", JSONHelper.jsonToUser(other)));
        assertEquals(View.GONE, profile.findViewById(R.id.edit_profile_information).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.profile_profession_box).getVisibility());
        assertEquals("Kiel", text(profile, R.id.profile_hometown_text));
        assertEquals("male", text(profile, R.id.profile_sex_gen));
        profile.findViewById(R.id.button_profile_pm).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("user", chat.getStringExtra("type"));
        assertEquals(other.getInt("id"), ((CUser) chat.getParcelableExtra("user")).getId());
    }

    @Test
    public void editedProfileIsSavedAndShown() throws Exception {
        JSONObject me = Neighbours.signIn(Neighbours.register("editor", 50.1, 8.6).put("postCount", 3).put("replyCount", 2));
        ProfileActivity profile = open(ProfileActivity.class, new Intent());
        profile.findViewById(R.id.edit_profile_information).performClick();
        // The edit button starts EditActivity for a result; its intent opens the editor here and
        // is reused later to hand the result back to the profile.
        Intent editing = shadowOf(profile).getNextStartedActivityForResult().intent;
        EditActivity edit = open(EditActivity.class, editing);
        assertEquals(me.getString("nickname"), text(edit, R.id.edit_profileEdit_nickname));
        assertEquals("", text(edit, R.id.edit_profileEdit_job));
        EditText nick = (EditText) edit.findViewById(R.id.edit_profileEdit_nickname);
        // Saving with an empty nickname must be refused, which the editor shows by turning the
        // nickname hint red.
        nick.setText("");
        edit.findViewById(R.id.button_profileEdit_save).performClick();
        assertEquals(edit.getResources().getColor(R.color.red), nick.getCurrentHintTextColor());
        String nickname = "gardener" + me.getInt("id");
        nick.setText(nickname);
        ((EditText) edit.findViewById(R.id.edit_profileEdit_interests)).setText("#garden #bikes");

        // The gender dialog's item 1 is chosen and confirmed; the final profile must read
        // "female", while gender "0" read "male" above.
        edit.findViewById(R.id.edit_profile_gender).performClick();
        AlertDialog gender = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(gender).clickOnItem(1);
        gender.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The residence field opens a date picker; only the year is kept, and the profile later
        // shows "2012".
        edit.findViewById(R.id.edit_profileEdit_residence).performClick();
        DatePickerDialog year = (DatePickerDialog) ShadowDialog.getLatestDialog();
        year.updateDate(2012, 0, 1);
        year.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The location field reacts to a touch down rather than a click, and starts MapLocation
        // for a result.
        edit.findViewById(R.id.edit_profileEdit_location).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Intent map = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MapLocation.class.getName(), map.getComponent().getClassName());
        // Naming the place before the map result arrives makes the geocoder lookup for (-20.25,
        // 57.55) answer Gartenstadt, which the profile later shows as the user's place.
        Places.name(-20.25, 57.55, "Gartenstadt");
        shadowOf(edit).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("lat", -20.25).putExtra("long", 57.55));

        // The save runs in the background; settle waits for it and delivers its result, after
        // which the editor must have set RESULT_OK and stored the new latitude in the local user.
        edit.findViewById(R.id.button_profileEdit_save).performClick();
        RadarTest.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(-20.25, Utilities.getLocalUser(edit).getLatitude(), 1e-9);

        // Handing the OK result back makes the profile start a fresh ProfileActivity; opening that
        // intent shows the saved values.
        shadowOf(profile).receiveResult(editing, Activity.RESULT_OK, null);
        ProfileActivity shown = open(ProfileActivity.class, shadowOf(profile).getNextStartedActivity());
        assertEquals(nickname, text(shown, R.id.profileUserName));
        assertEquals("female", text(shown, R.id.profile_sex_gen));
        assertEquals("2012", text(shown, R.id.profile_residence_year));
        assertEquals("Gartenstadt", text(shown, R.id.profileUserPlace));
        assertEquals("3", text(shown, R.id.profile_posts_count));
        assertEquals("2", text(shown, R.id.profil_replies_count));
        TextView interests = (TextView) shown.findViewById(R.id.profile_interests);
        // The interests text holds one clickable Hashtag span per tag, in order, so the second
        // span belongs to "#bikes" and its click toasts that tag.
        Hashtag[] tags = ((Spanned) interests.getText()).getSpans(0, interests.length(), Hashtag.class);
        assertEquals(2, tags.length);
        tags[1].onClick(interests);
        assertEquals("#bikes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editReportsAnUpdateTheServerRefuses() throws Exception {
        // A copy made through toString gets id 99999, which no backend user has, so the update is
        // refused while the backend's own record keeps its id.
        JSONObject stranger = new JSONObject(Neighbours.register("stranger", 50.1, 8.6).toString()).put("id", 99999);
        EditActivity edit = open(EditActivity.class, new Intent().putExtra("user", JSONHelper.jsonToUser(stranger)));
        edit.findViewById(R.id.button_profileEdit_save).performClick();
        RadarTest.settle();
        // A refused update shows this toast and keeps the editor open.
        assertEquals("Fehler beim aktualisierung", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // Records the toast count, then marks the backend down; the failed request must add
        // exactly one toast and leave the editor open.
        int toasts = ShadowToast.shownToastCount();
        Backend.start().down = true;
        try {
            edit.findViewById(R.id.button_profileEdit_save).performClick();
            RadarTest.settle();
        } finally {
            // Reset in finally, because every test shares the one Backend and would otherwise see
            // it down.
            Backend.start().down = false;
        }
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void pickedPictureIsTurnedUploadedAndServed() throws Exception {
        Neighbours.signIn(Neighbours.register("avatar", 50.1, 8.6));
        // a landscape photo that EXIF says to turn by 90 degrees, as the media store hands it out
        final File file = new File(Neighbours.context().getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        Uri photo = Uri.parse("content://pictures/1");
        // The resolver answers the picked uri with the file's bytes; the cursor answers the file
        // path for any column, so the app can also read the path and its EXIF.
        shadowOf(Neighbours.context().getContentResolver()).registerInputStream(photo, new FileInputStream(file));
        shadowOf(Neighbours.context().getContentResolver()).setCursor(photo, new BaseCursor() {
            public int getColumnIndexOrThrow(String column) { return 0; }
            public boolean moveToFirst() { return true; }
            public String getString(int column) { return file.getPath(); }
        });

        ProfileActivity profile = open(ProfileActivity.class, new Intent());
        profile.findViewById(R.id.edit_profile_picture).performClick();
        // The picture button starts a picker for a result; returning the content uri starts the
        // rotation and upload.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // signIn saved "error" as the image path for a user without an avatar, so the loop waits
        // up to 100 × 100 ms until the upload stores a real path.
        for (int i = 0; i < 100 && Utilities.getSavedImagePath(profile).equals("error"); i++) {
            Thread.sleep(100);
            idle();
        }

        // A fresh profile loads the saved avatar asynchronously; the first drawable is a
        // placeholder, and the loop also moves the looper clock 200 ms per pass for delayed posts.
        ImageView avatar = (ImageView) open(ProfileActivity.class, new Intent()).findViewById(R.id.profileUserImage);
        Object placeholder = avatar.getDrawable();
        for (int i = 0; i < 100 && avatar.getDrawable() == placeholder; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        Bitmap served = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // The source is 40 wide and 20 high; after the quarter turn it is 20 by 40, so scaled to
        // the view's height it must be half as wide as tall.
        assertEquals(avatar.getHeight(), served.getHeight());
        assertEquals(avatar.getHeight() / 2, served.getWidth());
    }
}
