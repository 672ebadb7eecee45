/*
 * Lets the user edit a profile. onCreate fills the form from the CUser passed in the launching
 * intent, showing the literal string "null" as an empty field, and wires dialogs for gender and
 * residence year and a map screen for location. The map's result (request code 1) replaces the
 * stored coordinates and, through reverse geocoding, the city text. Saving needs a nickname, then
 * runs updateUser off the main thread to send the form; on a "success" reply it stores a merged
 * JSON copy of the user locally, returns RESULT_OK and closes, otherwise it shows an error and
 * stays open.
 */
package com.base.swapi.profil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.base.swapi.R;
import com.base.swapi.Utilities;
import com.base.swapi.compass.MapLocation;
import com.base.swapi.connection.CNetworkManager;
import com.base.swapi.connection.CUser;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditActivity extends Activity {

    private EditText editNickname, editPrename, editSurname, editLocation, editEducation, editOrigin,
            editProfession, editInterest;

    /**
     * Residence and gender are TextViews because they are set only through dialogs, not typed.
     */
    private TextView editResident, editGender;
    Context context;
    Utilities utilities;
    private CUser user;
    /**
     * The coordinates start as the passed user's values, so saving without picking a new place
     * sends the old ones; onActivityResult overwrites them.
     */
    private double latitude;
    private double longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editprofile);

        context = this;
        utilities = new Utilities();
        Button btnSave = (Button) findViewById(R.id.button_profileEdit_save);
        editNickname = (EditText) findViewById(R.id.edit_profileEdit_nickname);
        editPrename = (EditText) findViewById(R.id.edit_profileEdit_prename);
        editSurname = (EditText) findViewById(R.id.edit_profileEdit_surname);
        editLocation = (EditText) findViewById(R.id.edit_profileEdit_location);
        editProfession = (EditText) findViewById(R.id.edit_profileEdit_job);
        editResident = (TextView) findViewById(R.id.edit_profileEdit_residence);
        editGender = (TextView) findViewById(R.id.edit_profile_gender);
        editEducation = (EditText) findViewById(R.id.edit_profilEdit_education);
        editOrigin = (EditText) findViewById(R.id.edit_profilEdit_origin);
        editInterest = (EditText) findViewById(R.id.edit_profileEdit_interests);

        // The intent must carry a CUser under the key "user". Each string getter compared below
        // must return non-null, since equals is called on its result.
        user = getIntent().getParcelableExtra("user");
        editNickname.setText(user.getNickname());


            // The literal text "null" marks a missing value and is shown as an empty field
            // instead.
            if(user.getSurname().equals("null")){
                editSurname.setText("");
            } else {
                editSurname.setText(user.getSurname());
            }

            if(user.getFirstname().equals("null")){
                editPrename.setText("");
            } else {
                editPrename.setText(user.getFirstname());

            }

            if(user.getFirstname().equals("null")){
                editPrename.setText("");
            } else {
                editPrename.setText(user.getFirstname());

            }

            if(user.getSurname().equals("null")){
                editSurname.setText("");
            } else {
                editSurname.setText(user.getSurname());

            }

        if(user.getJob().equals("null")){
            editProfession.setText("");
        } else {
            editProfession.setText(user.getJob());
        }

        // City is copied as is, without the "null" check the other fields get.
        editLocation.setText(user.getCity());
        latitude = user.getLatitude();
        longitude = user.getLongitude();

        if(user.getResidence().equals("null")){
            editResident.setText("");
        } else {
            editResident.setText(String.valueOf(user.getResidence()));
        }

        if(user.getOriginCity().equals("null")){
            editOrigin.setText("");
        } else {
            editOrigin.setText(user.getOriginCity());
        }

        if(user.getEducation().equals("null")){
            editEducation.setText("");
        } else {
            editEducation.setText(user.getEducation());
        }

        // A stored "0" shows as male; any other value except "null" shows as female, so "1" and
        // "2" both become female.
        if(user.getGender().equals("null")){
            editGender.setText("");
        } else {
            if(user.getGender().equals("0")){
                editGender.setText("male");
            } else {
                editGender.setText("female");
            }
        }

        // Interests are shown only when neither empty nor "null"; both cases clear the field.
        if(!user.getInterests().isEmpty() && !user.getInterests().equals("null")) {
            editInterest.setText(user.getInterests());
        } else {
            editInterest.setText("");
        }


        editGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setup the alert builder
                final CharSequence[] items = {"male", "female"};
                // The list always opens with "male" (index 0) checked, whatever the field shows.
                // There is no cancel button, but closing the dialog another way leaves the text as
                // it was.
                new AlertDialog.Builder(EditActivity.this)
                        .setSingleChoiceItems(items, 0, null)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Because an item is always checked, the position is 0 or 1 and
                                // matches an entry in items.
                                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                editGender.setText(items[selectedPosition]);
                            }
                        })

                        .show();
            }
        });

        // The location is picked on a map rather than typed. ACTION_DOWN starts MapLocation with
        // request code 1, which onActivityResult matches. Returning true for every event consumes
        // the touch, so the field's own touch handling never runs.
        editLocation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    Intent intent = new Intent(EditActivity.this, MapLocation.class);
                    startActivityForResult(intent, 1);
                }
                return true;
            }
        });

        editResident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int j, int k) {
                        // Only the year argument is used; the month and day are ignored, and the
                        // year is stored as text, e.g. 2016 becomes "2016".
                        editResident.setText(String.valueOf(i));
                    }
                };

                // The dialog opens on the passed user's residence year, not on the field's current
                // text, or on 2014 when that value is "null" or empty. Integer.valueOf throws
                // NumberFormatException if the stored residence is not a number.
                int year;
                if(!user.getResidence().equals("null") && !user.getResidence().equals("")){
                    year = Integer.valueOf(user.getResidence());
                } else  {
                    year = 2014;
                }

                DatePickerDialog dp = utilities.createDialogWithoutDateField(context, myDateSetListener, year);
                dp.show();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // An empty nickname sends nothing; the only feedback is the hint turning red.
                 if(editNickname.getText().toString().isEmpty()){
                     editNickname.setHintTextColor(getResources().getColor(R.color.red));
                 } else {
                     // Gender text "male" maps to 0; anything else, including an empty field, maps
                     // to 1.
                     int gender;
                     if(editGender.getText().toString().equals("male")){
                         gender = 0;
                     } else {
                         gender = 1;
                     }

                     // Every value is captured from the views now, and the coordinates become
                     // strings, e.g. 52.52 becomes "52.52", before the background request runs.
                     new updateUser(
                             user.getId(),
                             editNickname.getText().toString(),
                             editPrename.getText().toString(),
                             editSurname.getText().toString(),
                             editLocation.getText().toString(),
                             editProfession.getText().toString(),
                             editResident.getText().toString(),
                             gender,
                             editEducation.getText().toString(),
                             editOrigin.getText().toString(),
                             editInterest.getText().toString(),
                             String.valueOf(latitude),
                             String.valueOf(longitude)).execute();
                 }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 from the location picker is handled. A cancelled pick leaves the
        // coordinates and the city text unchanged.
        if(requestCode == 1){
            if(resultCode == RESULT_OK){
                // Missing extras default to 0, so a result without coordinates stores 0, 0.
                latitude = data.getDoubleExtra("lat", 0);
                longitude = data.getDoubleExtra("long", 0);

                Geocoder gcd = new Geocoder(this, Locale.getDefault());
                try {
                    // Only the first match's locality is used. With no match (an empty or null
                    // list) or an IOException, the old city text stays, but the new coordinates
                    // are still kept and saved.
                    List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
                    if (addresses != null && addresses.size() > 0) {
                        editLocation.setText(addresses.get(0).getLocality());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Close Activity
     */
    public void close(){
        finish(); // Remove this view from screen
    }

    /**
     * Carries a snapshot of the form into doInBackground, which does the network call off the main
     * thread. It reports through isUpdated, which onPostExecute reads back on the main thread.
     */
    public class updateUser extends AsyncTask<Void, Void, Void> {

        int id;
        String nickname;
        String firstname;
        String lastname;
        String city;
        String job;
        String residence;
        int gender;
        String education;
        String origin;
        String interests;
        String latitude;
        String longitude;

        /**
         * Stays false unless the reply is "success"; it is written in the background and read only
         * after doInBackground returns.
         */
        boolean isUpdated = false;

        public updateUser(int id, String nickname, String firstname, String lastname, String city,
                          String job, String residence, int gender, String education, String origin,
                          String interests, String latitude, String longitude) {
            this.id = id;
            this.nickname = nickname;
            this.firstname = firstname;
            this.lastname = lastname;
            this.city = city;
            this.job = job;
            this.residence = residence;
            this.gender = gender;
            this.education = education;
            this.origin = origin;
            this.interests = interests;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected Void doInBackground(Void... params) {
            CNetworkManager networkManager = new CNetworkManager(EditActivity.this);
            // The reply is a plain string; it is logged before being checked.
            String ret = networkManager.updateUser(id, nickname, firstname, lastname, city, job, residence, gender, education, origin, interests, latitude, longitude);

            Log.d("Update user", "Update user: " + ret);

            // Only the exact reply "success" counts. Any other reply, or none (null), shows an
            // error and the activity stays open.
            if("success".equals(ret)){
                isUpdated = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(isUpdated){
                // The local copy combines the edited form values with fields the form cannot
                // change (email, phone, avatar path, counts and others) taken from the passed
                // user. The form values are read from the views again, not from this task's
                // fields.
                JSONObject jsonUser = new JSONObject();
                try {
                    jsonUser.put("id", user.getId());
                    jsonUser.put("nickname", editNickname.getText().toString());

                    jsonUser.put("firstname", editPrename.getText().toString());
                    jsonUser.put("surname", editSurname.getText().toString());
                    jsonUser.put("email", user.getEmail());
                    jsonUser.put("phone", user.getPhone());
                    jsonUser.put("city", editLocation.getText().toString());
                    jsonUser.put("avatarPath", user.getAvatarPath());
                    jsonUser.put("quickbloxID", user.getQuickbloxID());
                    jsonUser.put("enabled", user.getEnabled());
                    jsonUser.put("date", user.getDate());
                    jsonUser.put("replyCount", user.getReplyCount());
                    jsonUser.put("postCount", user.getPostCount());

                    jsonUser.put("originCity", editOrigin.getText().toString());
                    jsonUser.put("job", editProfession.getText().toString());
                    jsonUser.put("education", editEducation.getText().toString());
                    jsonUser.put("interests", editInterest.getText().toString());

                    // Uses the same rule as the save button: "male" is stored as "0", anything
                    // else as "1".
                    if(editGender.getText().toString().equals("male")){
                        jsonUser.put("gender", "0");
                    } else {
                        jsonUser.put("gender", "1");
                    }

                    jsonUser.put("residence", editResident.getText().toString());
                    // Here latitude and longitude are the task's own String fields, which hide the
                    // activity's doubles, so the stored text matches what was sent.
                    jsonUser.put("latitude", String.valueOf(latitude));
                    jsonUser.put("longitude", String.valueOf(longitude));

                    // If building the JSON throws, the local save is skipped but the activity
                    // still returns RESULT_OK and finishes.
                    Utilities.saveLocalUser(EditActivity.this, jsonUser);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent data = new Intent();
                // The result intent is empty; the caller learns only that the update succeeded.
                setResult(RESULT_OK, data);
                finish();
            } else {
                // On failure the activity stays open with the form intact, so the user can press
                // save again.
                Utilities.showMessage("Fehler beim aktualisierung", EditActivity.this);
            }
        }
    }


}
