/*
 * Shows a user's profile and lets the local user replace their avatar. onCreate takes the CUser
 * from the "user" extra, or the locally stored user when there is none. It compares that user's id
 * with the local user's to decide which edit and message controls are shown, hides rows whose
 * value is "null" or empty, and turns #words in the interests text into Hashtag spans located by
 * getSpans. Picking an image (request 1) decodes it from its file path, rotates it by its EXIF
 * orientation, fits it to the avatar view and posts it as Base64 JPEG through Volley. Returning
 * from the edit screen (request 2) relaunches the activity so it re-reads the stored user.
 */
package com.base.swapi.profil;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.base.swapi.Hashtags.Hashtag;
import com.base.swapi.R;
import com.base.swapi.SwapiApp;
import com.base.swapi.Utilities;
import com.base.swapi.chat.ChatActivity;
import com.base.swapi.connection.CServer;
import com.base.swapi.connection.CUser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProfileActivity extends ActionBarActivity {

    private TopCropImageView imgAvatar;

    private TextView txtUserName, txtUserCity, txtReplyCount, txtSwapiCount;

    private TextView txtHometown, txtUserJob, txtUserEdu, txtResidence, txtGender, txtRegYear;

    private TextView txtInterests;

    private ImageButton imgMessage;

    private LinearLayout linearAbout, linearHometown, linearResidence, linearProfession, linearSchool, linearGender;

    /**
     * The user on display, set once in onCreate; every click listener and the upload response read
     * it at the moment they run.
     */
    private CUser profileUser;

    private boolean isMe;

    private LinearLayout profileButton;

    private ImageButton btnEdit;

    private Button btnMsg;

    private Toolbar toolbar;

    private TextView txtFullname;

    private Button btnEditAvatar;

    /**
     * Intent extra key for the parcelled CUser, used both when this screen is opened and when it
     * forwards the user to EditActivity.
     */
    public static final String EXTRA_USER = "user";

    public ArrayList<int[]> getSpans(String body, char prefix) {
        ArrayList<int[]> spans = new ArrayList<>();

        Pattern pattern = Pattern.compile(prefix + "\\w+");
        Matcher matcher = pattern.matcher(body);

        int start;
        int end;

        while (matcher.find()) {
            start = matcher.start();
            end = matcher.end();
            int[] currentSpan = new int[2];
            currentSpan[0] = start;
            currentSpan[1] = end;
            spans.add(currentSpan);
        }

        return spans;
    }

    /**
     * Copies every entry of the bundle into an explicit Intent for this screen; without a CUser
     * under EXTRA_USER the screen shows the local user.
     */
    public static void start(Context context, Bundle bundle) {
        Intent starter = new Intent(context, ProfileActivity.class);
        starter.putExtras(bundle);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be inflated before initViews, because initViews looks up every view by
        // id.
        setContentView(R.layout.fragment_profile_2);
        initViews();
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // getSupportActionBar is non-null here only because setSupportActionBar was called with
        // the toolbar just above.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        profileUser = getIntent().getParcelableExtra(EXTRA_USER);

        if (profileUser != null) {
            // When the parcelled user is the local user, it is replaced by the locally stored
            // object, and the saved avatar path is applied to it even if that path is empty.
            if (profileUser.getId() == Utilities.getLocalUser(ProfileActivity.this).getId()) {
                profileUser = Utilities.getLocalUser(ProfileActivity.this);
                profileUser.setAvatarPath(Utilities.getSavedImagePath(this));
            }
        } else if (profileUser == null) {
            // With no extra, the screen shows the local user's own profile; here the saved avatar
            // path is applied only when one exists.
            profileUser = Utilities.getLocalUser(ProfileActivity.this);
            if (!Utilities.isEmptyString(Utilities.getSavedImagePath(this))) {
                profileUser.setAvatarPath(Utilities.getSavedImagePath(this));
            }
        }
        // Viewing someone else's profile removes both edit controls, so only the owner can reach
        // EditActivity or the image picker from these buttons.
        if (profileUser.getId() != (Utilities.getLocalUser(ProfileActivity.this).getId())) {
            btnEdit.setVisibility(View.GONE);
            btnEditAvatar.setVisibility(View.GONE);
        }

        // Missing values are tested as the literal text "null"; the optional rows below also treat
        // an empty string as missing.
        if (profileUser.getFirstname().equals("null") || profileUser.getSurname().equals("null")) {
            txtFullname.setVisibility(View.GONE);
        }

        // The button menu, which holds the message button, is hidden on one's own profile.
        if (profileUser.getId() == Utilities.getLocalUser(this).getId()) {
            profileButton.setVisibility(View.GONE);
        }
        if (profileUser.getOriginCity().equals("null") || profileUser.getOriginCity().isEmpty()) {
            linearHometown.setVisibility(View.GONE);
        }
        if (profileUser.getJob().equals("null") || profileUser.getJob().isEmpty()) {
            linearProfession.setVisibility(View.GONE);
        }
        if (profileUser.getEducation().equals("null") || profileUser.getEducation().isEmpty()) {
            linearSchool.setVisibility(View.GONE);
        }
        if (profileUser.getResidence().equals("null") || profileUser.getResidence().isEmpty()) {
            linearResidence.setVisibility(View.GONE);
        }
        if (profileUser.getGender().equals("null") || profileUser.getGender().isEmpty()) {
            linearGender.setVisibility(View.GONE);
        }
        if (profileUser.getInterests().equals("null") || profileUser.getInterests().isEmpty()) {
            txtInterests.setText("No interests here yet");
        } else {
            txtInterests.setText(profileUser.getInterests());

            // The spannable is built from the same string that getSpans scans, so the match
            // offsets index it directly.
            SpannableString commentsContent = new SpannableString(profileUser.getInterests());
            ArrayList<int[]> hashtagSpans;
            int hashTagStart;
            int hashTagEnd;
            hashtagSpans = getSpans(profileUser.getInterests(), '#');
            for (int i = 0; i < hashtagSpans.size(); i++) {
                int[] span = hashtagSpans.get(i);
                hashTagStart = span[0];
                hashTagEnd = span[1];

                // Flags 0 are passed to setSpan, and each match gets its own Hashtag instance.
                commentsContent.setSpan(new Hashtag(ProfileActivity.this), hashTagStart, hashTagEnd,
                        0);
            }

            // Without LinkMovementMethod, a TextView does not dispatch taps to clickable spans in
            // its text.
            txtInterests.setMovementMethod(LinkMovementMethod.getInstance());

            // This replaces the plain text set a few lines above with the spanned version.
            txtInterests.setText(commentsContent);
        }

        String name = profileUser.getNickname();

        // Both names empty hides the line; a "null" name already hid it above.
        if (Utilities.isEmptyString(profileUser.getFirstname()) && Utilities.isEmptyString(profileUser.getSurname())
                && !profileUser.getFirstname().equals("null") && !profileUser.getSurname().equals("null")) {
            txtFullname.setVisibility(View.INVISIBLE);
        } else {
            txtFullname.setText(profileUser.getFirstname() + " " + profileUser.getSurname());
        }
        txtUserName.setText(name);
        txtUserCity.setText(profileUser.getCity());
        txtReplyCount.setText(profileUser.getReplyCount());
        txtSwapiCount.setText(profileUser.getPostCount());
        txtHometown.setText(profileUser.getOriginCity());
        txtUserJob.setText(profileUser.getJob());
        txtUserEdu.setText(profileUser.getEducation());
        txtResidence.setText(profileUser.getResidence());
        // "0" is shown as male and every other value as female; an empty or "null" gender row was
        // already hidden above.
        if (profileUser.getGender().equals("0")) {
            txtGender.setText("male");
        } else {
            txtGender.setText("female");
        }
        // Takes the first four characters as the registration year; a date shorter than four
        // characters throws StringIndexOutOfBoundsException.
        txtRegYear.setText(profileUser.getDate().substring(0, 4));

        btnEditAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 sends the picked image to the upload branch of onActivityResult.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, 1);
            }
        });

        // Opens EditActivity without a request code, so coming back from there does not trigger
        // the relaunch that btnEdit's request 2 causes.
        linearAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileUser.getId() == Utilities.getLocalUser(ProfileActivity.this).getId()) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(EXTRA_USER, profileUser);
                    Intent intent = new Intent(ProfileActivity.this, EditActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileUser.getId() == Utilities.getLocalUser(ProfileActivity.this).getId()) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(EXTRA_USER, profileUser);
                    Intent intent = new Intent(ProfileActivity.this, EditActivity.class);
                    intent.putExtras(bundle);
                    // Request code 2 makes onActivityResult restart this screen after editing,
                    // unless the edit screen returns RESULT_CANCELED.
                    startActivityForResult(intent, 2);
                }
            }
        });


        btnMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Messaging applies only to other users; the bundle tells ChatActivity that this
                // chat is with a user and passes the CUser.
                if (profileUser.getId() != Utilities.getLocalUser(ProfileActivity.this).getId()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "user");
                    bundle.putParcelable("user", profileUser);

                    ChatActivity.start(ProfileActivity.this, bundle);
                }
            }
        });

        CServer server = new CServer();
        server.loadImage(profileUser, 3, imgAvatar, ProfileActivity.this);

        // On one's own profile, a long press opens the same picker as btnEditAvatar. Returning
        // false reports the long press as not consumed.
        imgAvatar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (profileUser.getId() == Utilities.getLocalUser(ProfileActivity.this).getId()) {
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                    photoPickerIntent.setType("image/*");
                    startActivityForResult(photoPickerIntent, 1);
                }
                return false;
            }
        });
    }

    // Scales the bitmap to fit inside reqWidth x reqHeight, keeping its aspect ratio
    public Bitmap scaleToFit(Bitmap b, int reqWidth, int reqHeight) {
        // Example: a 400x300 bitmap fitted into 200x200 scales by 0.5 to 200x150. createBitmap
        // drops the centring translation. A zero target size, such as a view that has not been
        // laid out yet, gives a zero width or height, which createBitmap rejects with an
        // exception.
        Matrix m = new Matrix();
        m.setRectToRect(new RectF(0, 0, b.getWidth(), b.getHeight()), new RectF(0, 0, reqWidth, reqHeight), Matrix.ScaleToFit.CENTER);
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // A cancelled result is ignored for both request codes.
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == 1 && resultCode == RESULT_OK) {
                final Uri imageUri;
                try {
                    imageUri = data.getData();
                    MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    // This decode reads only the bounds: it fills outWidth and outHeight without
                    // allocating pixels, and those sizes are later used as the crop size for the
                    // rotated copy.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(getRealPathFromURI(imageUri), options);
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    Bitmap bmpScaled;
                    // This is a full decode with default options; at sample size 1 its dimensions
                    // equal the bounds read above, so the later crop covers the whole bitmap.
                    Bitmap bm = BitmapFactory.decodeFile(getRealPathFromURI(imageUri), o);
                    ExifInterface exif = new ExifInterface(getRealPathFromURI(imageUri));
                    String orient = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                    // A missing orientation tag counts as normal. A non-numeric tag throws
                    // NumberFormatException, which ends in the catch block.
                    int orientation = (orient != null ? Integer.parseInt(orient) : ExifInterface.ORIENTATION_NORMAL);
                    // Map the EXIF orientation to a rotation angle
                    int rotate = 0;
                    // Only the three pure rotations are mapped. Mirrored or transposed
                    // orientations keep a rotation of 0.
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        rotate = 90;
                    }
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        rotate = 180;
                    }
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        rotate = 270;
                    }

                    Matrix mat = new Matrix();
                    // Rotating about the centre lets createBitmap compute new bounds; a 90 or 270
                    // degree turn of a 4000x3000 image yields 3000x4000.
                    mat.setRotate(rotate, bm.getWidth() / 2.0F, bm.getHeight() / 2.0F);

                    bmpScaled = Bitmap.createBitmap(bm, 0, 0, options.outWidth, options.outHeight, mat, true);

                    // The rotated bitmap is fitted to the avatar view's current size before it is
                    // shown.
                    imgAvatar.setImageBitmap(scaleToFit(bmpScaled, imgAvatar.getWidth(), imgAvatar.getHeight()));

                    // The bitmap sent to the server is read back from the view, so it is the
                    // scaled copy rather than the full-size decode. The cast holds because
                    // setImageBitmap installs a BitmapDrawable.
                    final Bitmap selected = ((BitmapDrawable) imgAvatar.getDrawable()).getBitmap();
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    selected.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();

                    // Base64.DEFAULT inserts line breaks into the output; the server receives the
                    // string exactly as encoded.
                    final String encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    StringRequest sr = new StringRequest(Request.Method.POST, SwapiApp.backend("http://203.0.113.10/Swapi/user/setAvatar.php"), new Response.Listener<String>() {

                        @Override
                        public void onResponse(String response) {
                            // The literal reply "error" means the upload failed; any other reply
                            // is taken as the new image path and stored through saveImagePath.
                            if (response.equals("error")) {
                                Utilities.showMessage("Fehler beim Hochladen", ProfileActivity.this);
                            } else {
                                // These three cache keys, for the 64 and 128 sizes and the full
                                // size, are built from profileUser's current avatar path, which
                                // this method never updates. The entries evicted are therefore
                                // those of the avatar shown before the upload, so the next load
                                // fetches fresh images.
                                String path = SwapiApp.backend("http://203.0.113.10/Swapi/user/IMAGE/U") + profileUser.getId() + "/64/" + profileUser.getAvatarPath() + ".jpg";
                                String path128 = SwapiApp.backend("http://203.0.113.10/Swapi/user/IMAGE/U") + profileUser.getId() + "/128/" + profileUser.getAvatarPath() + ".jpg";
                                String path_big = SwapiApp.backend("http://203.0.113.10/Swapi/user/IMAGE/U") + profileUser.getId() + "/" + profileUser.getAvatarPath() + ".jpg";
                                SwapiApp.getInstance().getRequestQueue().getCache().remove(path);
                                SwapiApp.getInstance().getRequestQueue().getCache().remove(path128);
                                SwapiApp.getInstance().getRequestQueue().getCache().remove(path_big);

                                Utilities.saveImagePath(ProfileActivity.this, response);

                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("ERROR", "reply ERROR " + error.getMessage());
                            Utilities.showMessage("Fehler beim Hochladen", ProfileActivity.this);
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {

                            // Volley calls getParams when it builds the POST body; it captures the
                            // final encodedImage and reads the user's id at that time.
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("id", String.valueOf(profileUser.getId()));
                            params.put("image", encodedImage);

                            return params;
                        }

                    };
                    SwapiApp.getInstance().addToRequestQueue(sr, "add_reply");
                } catch (Exception e) {
                    e.printStackTrace();
                    Utilities.showMessage("Fehler beim Hochladen", ProfileActivity.this);
                }
            }
            // finish followed by startActivity with the same Intent reruns onCreate, which reloads
            // the stored local user and its edited fields.
            if (requestCode == 2) {
                Intent i = getIntent();
                finish();
                startActivity(i);
            }
        }

    }

    /**
     * Must run after setContentView. Each cast has to match the view type declared in the layout,
     * otherwise a ClassCastException is thrown.
     */
    private void initViews() {
        imgAvatar = (TopCropImageView) findViewById(R.id.profileUserImage);

        txtUserName = (TextView) findViewById(R.id.profileUserName);
        txtUserCity = (TextView) findViewById(R.id.profileUserPlace);
        txtSwapiCount = (TextView) findViewById(R.id.profile_posts_count);
        txtReplyCount = (TextView) findViewById(R.id.profil_replies_count);

        linearAbout = (LinearLayout) findViewById(R.id.profile_about);

        txtGender = (TextView) findViewById(R.id.profile_sex_gen);
        txtHometown = (TextView) findViewById(R.id.profile_hometown_text);
        txtUserJob = (TextView) findViewById(R.id.profile_user_job);
        txtUserEdu = (TextView) findViewById(R.id.profile_user_edu);

        txtResidence = (TextView) findViewById(R.id.profile_residence_year);
        txtRegYear = (TextView) findViewById(R.id.profile_registration_year);

        linearHometown = (LinearLayout) findViewById(R.id.profile_hometown_box);
        linearResidence = (LinearLayout) findViewById(R.id.profile_residence_box);
        linearProfession = (LinearLayout) findViewById(R.id.profile_profession_box);
        linearSchool = (LinearLayout) findViewById(R.id.profile_school_box);
        linearGender = (LinearLayout) findViewById(R.id.profile_sex_box);

        profileButton = (LinearLayout) findViewById(R.id.profileButtonsMenu);

        txtInterests = (TextView) findViewById(R.id.profile_interests);

        btnEditAvatar = (Button) findViewById(R.id.edit_profile_picture);

        btnEdit = (ImageButton) findViewById(R.id.edit_profile_information);
        btnMsg = (Button) findViewById(R.id.button_profile_pm);
        txtFullname = (TextView) findViewById(R.id.profileFullname);
    }

    /**
     * Looks up the file path in the DATA column of the picked image. managedQuery ties the cursor
     * to this activity's lifecycle. A null cursor returns null. A cursor with no rows fails in
     * getString, because moveToFirst's result is not checked.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        @SuppressWarnings("deprecation")
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } else
            return null;
    }
}
