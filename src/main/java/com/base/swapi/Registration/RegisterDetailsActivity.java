/*
 * Collects a nickname, email, password and place for a new account, checks them in a fixed order,
 * and then creates the account in two stages. The place comes from a map screen started for a
 * result; its coordinates are kept in m_latitude and m_longitude and reverse-geocoded into a city
 * name shown in txtPlace. doRegistration sends everything to the app's backend in the background.
 * Only when that yields an id does it open a chat session and sign up a user under that id, and
 * after both succeed the invite screen starts with the email and password.
 */
package com.base.swapi.Registration;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.base.swapi.R;
import com.base.swapi.Utilities;
import com.base.swapi.administorial.TermsOfUse;
import com.base.swapi.compass.MapLocation;
import com.base.swapi.connection.CNetworkManager;
import com.quickblox.auth.QBAuth;
import com.quickblox.auth.model.QBSession;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterDetailsActivity extends Activity {

    private EditText editEmail;
    private EditText editNickname;
    private EditText editPassword;
    private TextView txtPlace;
    private Button btnRegister;
    private Button btnShowTos;
    private CheckBox checkBoxTos;

    /**
     * Both default to 0.0 until a place is picked in onActivityResult, and they are sent as
     * strings with the registration.
     */
    private double m_latitude;
    private double m_longitude;

    /**
     * Shared by doRegistration and its nested callbacks, which hide it on chat errors.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        //setup all view-elements
        editNickname = (EditText) findViewById(R.id.edit_register_username);
        editEmail = (EditText) findViewById(R.id.edit_register_email);
        editPassword = (EditText) findViewById(R.id.edit_register_password);
        txtPlace = (TextView) findViewById(R.id.edit_register_place);
        btnShowTos = (Button) findViewById(R.id.button_tos);
        checkBoxTos = (CheckBox) findViewById(R.id.checkBox_tos);
        btnRegister = (Button) findViewById(R.id.btn_register_createacc);

        //setup clicklistener for ToS
        btnShowTos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent terms = new Intent(RegisterDetailsActivity.this, TermsOfUse.class);
                startActivity(terms);
            }
        });

        //select location
        txtPlace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent terms = new Intent(RegisterDetailsActivity.this, MapLocation.class);
                // Request code 1 is what onActivityResult checks before accepting the picked
                // coordinates.
                startActivityForResult(terms, 1);
            }
        });

        //check if data is valid and create user account
        btnRegister.setOnClickListener(new View.OnClickListener() {
            // Checks run in this order and stop at the first failure, which alone gets feedback:
            // terms accepted, empty nickname, whitespace in the nickname, empty email, missing
            // "@", empty password, password under 8 characters, then empty place.
            @Override
            public void onClick(View v) {

                //check if user has checked ToS
                if (!checkBoxTos.isChecked())
                    Utilities.showMessage(getResources().getString(R.string.accepttos), RegisterDetailsActivity.this);
                //validate fields

                //check if nick is empty
                else if (Utilities.isEmptyString(editNickname.getText().toString())) {
                    // A red hint is the only feedback for an empty field; the hint is visible
                    // because the field holds no text.
                    editNickname.setHintTextColor(getResources().getColor(R.color.red));
                }//check if username contains whitespace
                else {

                    // \\s matches any whitespace character, so find() reports a space, tab or line
                    // break anywhere in the nickname. For example, "john doe" fails this check.
                    Pattern pattern = Pattern.compile("\\s");
                    Matcher matcher = pattern.matcher(editNickname.getText().toString());
                    boolean found = matcher.find();

                    if (found)
                        Utilities.showMessage(getResources().getString(R.string.whitespace), RegisterDetailsActivity.this);
                    //check if email is empty
                    else if (Utilities.isEmptyString(editEmail.getText().toString()))
                        editEmail.setHintTextColor(getResources().getColor(R.color.red));
                    //check if mail is correct
                    else if (!editEmail.getText().toString().contains("@"))
                        Utilities.showMessage(getResources().getString(R.string.emailnotvalid), RegisterDetailsActivity.this);
                    else if (Utilities.isEmptyString(editPassword.getText().toString()))
                        editPassword.setHintTextColor(getResources().getColor(R.color.red));
                        //check if password is shorter than 8 characters
                    else if (editPassword.getText().toString().length() < 8) {
                        // A 7-character password such as "abcdefg" lands here. The hint changes,
                        // but the typed text stays, so the new hint shows only once the field is
                        // cleared.
                        editPassword.setHintTextColor(getResources().getColor(R.color.red));
                        editPassword.setHint(getResources().getString(R.string.passwort8signs));
                    }
                    //check if place is empty
                    else if (Utilities.isEmptyString(txtPlace.getText().toString()))
                        txtPlace.setHintTextColor(getResources().getColor(R.color.red));
                    else {
                        //all fields valid, register account
                        new doRegistration(editNickname.getText().toString(), editEmail.getText().toString(), editPassword.getText().toString(), txtPlace.getText().toString(), m_latitude, m_longitude).execute();
                    }
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //check if activity has been successfully called
        if (requestCode == 1) {
            // Cancelling the map screen leaves the previous coordinates and place text unchanged.
            if (resultCode == Activity.RESULT_OK) {

                // Missing extras read as 0.0.
                double latitude = data.getDoubleExtra("lat", 0.0);
                double longitude = data.getDoubleExtra("long", 0.0);

                // Coordinates are stored before geocoding, so they are kept even if the lookup
                // below throws; the place then shows as unknown, as for no address.
                m_latitude = latitude;
                m_longitude = longitude;

                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                List<Address> myList;
                try {
                    // Asks for at most one address. Only its locality is displayed, while the
                    // stored coordinates are what gets registered.
                    myList = geocoder.getFromLocation(latitude, longitude, 1);

                    if (myList == null || myList.size() == 0)
                        txtPlace.setText(getResources().getString(R.string.unknownlocation));
                    else {
                        // The locality is the city-level part of the address, so a town name is
                        // shown rather than a street.
                        Address address = myList.get(0);
                        String addressstring = address.getLocality();
                        txtPlace.setText(addressstring);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    txtPlace.setText(getResources().getString(R.string.unknownlocation));
                }
            }
        }
    }

    /**
     * Runs the backend registration off the UI thread, then starts the chat sign-up from
     * onPostExecute. A new instance is created per register tap, since an AsyncTask executes only
     * once.
     */
    private class doRegistration extends AsyncTask<Void, Void, Void> {

        private String nickname;
        private String email;
        private String password;
        private String city;
        private double latitude;
        private double longitude;
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask runs after it on the UI
         * thread.
         */
        private boolean success;
        String id;


        public doRegistration(String nickname, String email, String password, String city, double latitude, double longitude) {
            this.nickname = nickname;
            this.email = email;
            this.password = password;
            this.city = city;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected void onPreExecute() {
            // The dialog stays up until onPostExecute, which dismisses it before the chat steps
            // begin.
            progressDialog = new ProgressDialog(RegisterDetailsActivity.this);
            progressDialog.setMessage("Login...");
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            CNetworkManager networkManager = new CNetworkManager(RegisterDetailsActivity.this);
            // Coordinates go over in their Double string form; for example, 48.1 becomes "48.1".
            id = networkManager.register(nickname, password, email, city, String.valueOf(latitude), String.valueOf(longitude));

            // The backend answers "error" on failure and an account id otherwise; no answer
            // (null) is a failure too.
            if (id == null || id.equals("error"))
                success = false;
            else
                success = true;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            // When registration fails, the dialog is closed and no message is shown.
            if (success) {
                // The backend id becomes the chat user's identifier, zero-padded to two digits as
                // MainActivity logs in with it, paired with the same password and email.
                final QBUser user = new QBUser(id.length() < 2 ? "0" + id : id);
                user.setPassword(password);
                user.setEmail(email);

                // signUp is started only from this session callback, so it always runs with a chat
                // session in place.
                QBAuth.createSession(new QBEntityCallbackImpl<QBSession>() {
                    @Override
                    public void onSuccess(QBSession qbSession, Bundle bundle) {
                        QBUsers.signUp(user, new QBEntityCallbackImpl<QBUser>() {
                            @Override
                            public void onSuccess(QBUser qbUser, Bundle params) {
                                // InviteFriendsActivity reads these two extras to log in when the
                                // user skips inviting.
                                Intent intent = new Intent(RegisterDetailsActivity.this, InviteFriendsActivity.class);
                                intent.putExtra("email", email);
                                intent.putExtra("password", password);
                                startActivity(intent);
                            }

                            public void onError(List<String> errors) {
                                // The dialog was already closed in onPostExecute; hiding it again
                                // has no further effect.
                                progressDialog.hide();
                                Utilities.showMessage("Error creating account!", RegisterDetailsActivity.this);
                            }
                        });
                    }

                    @Override
                    public void onError(List<String> errors) {
                        // A failed session shows a general message, and no sign-up is attempted.
                        progressDialog.hide();
                        Utilities.showMessage("Unknown error", RegisterDetailsActivity.this);
                    }
                });
            }
        }

    }
}
