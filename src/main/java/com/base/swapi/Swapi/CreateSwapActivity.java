/*
 * Lets the user write a new swap with a title, body and location, then posts it to the server. The
 * location starts as the stored local user's city and coordinates. Tapping it opens MapLocation
 * for a result whose coordinates are reverse-geocoded into a locality name. Saving validates the
 * fields, then a postSwap task sends the data through CNetworkManager. The task's onPreExecute
 * calls close, which increments the stored post count and finishes the activity before the
 * background request runs.
 */
package com.base.swapi.Swapi;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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

public class  CreateSwapActivity extends Activity {

    private EditText editTitle, editBody;
    private TextView location;
    private CUser localUser;
    /**
     * Start as the local user's stored coordinates and are replaced only by a map pick; they are
     * sent as strings with the swap.
     */
    private double latitude, longitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_createswap);
        editTitle = (EditText) findViewById(R.id.create_title);
        editBody = (EditText) findViewById(R.id.create_body);
        location = (TextView) findViewById(R.id.create_location);

        localUser = Utilities.getLocalUser(CreateSwapActivity.this);
        latitude = localUser.getLatitude();
        longitude = localUser.getLongitude();

        location.setText(Utilities.getLocalUser(CreateSwapActivity.this).getCity());

        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(CreateSwapActivity.this, MapLocation.class);
                // Request code 1 is the only one onActivityResult handles.
                startActivityForResult(i,1);
            }
        });

        Button btnSave = (Button) findViewById(R.id.create_save);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order and stop at the first problem: empty title, then a title
                // over 140 characters, then an empty body. Only a form that passes all three
                // starts the upload.
                if(editTitle.getText().toString().isEmpty()) {
                    editTitle.setHintTextColor(getResources().getColor(R.color.red));
                } else if (editTitle.getText().toString().length() > 140) {
                    Utilities.showMessage("Title maximal 140 Zeichen", CreateSwapActivity.this);
                } else if (editBody.getText().toString().isEmpty()) {
                    editBody.setHintTextColor(getResources().getColor(R.color.red));
                } else {
                    // The author id is read from the stored local user at tap time. The area is
                    // whatever the location label shows, either the stored city or a geocoded
                    // locality.
                    new postSwap(editTitle.getText().toString(), editBody.getText().toString(), String.valueOf(Utilities.getLocalUser(CreateSwapActivity.this).getId()), location.getText().toString(), String.valueOf(latitude), String.valueOf(longitude)).execute();
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if(resultCode == RESULT_OK){
                // Missing extras default to 0, so a result without coordinates sets both to 0.
                latitude = data.getDoubleExtra("lat", 0);
                longitude = data.getDoubleExtra("long", 0);

                // Only one address is requested. If none is found or an IOException is thrown, the
                // label keeps its previous text even though the coordinates are already updated.
                Geocoder gcd = new Geocoder(this, Locale.getDefault());
                List<Address> addresses = null;
                try {
                    addresses = gcd.getFromLocation(latitude, longitude, 1);
                    if (addresses.size() > 0) {
                        location.setText(addresses.get(0).getLocality());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    void close() {
        // The stored post count is a string that is parsed, incremented and stored back, so "4"
        // becomes "5". A non-numeric value makes Integer.valueOf throw NumberFormatException.
        int postCount = Integer.valueOf(Utilities.getLocalUser(this).getPostCount());
        Utilities.updateLocalUser(this, "postCount", String.valueOf(postCount + 1));
        Log.d("Postcount", "Postcount: " + Utilities.getLocalUser(this).getPostCount());
        // The caller receives RESULT_OK with no data intent. This happens before the upload has
        // run, so it does not mean the server has the swap yet.
        setResult(RESULT_OK, null);
        finish();
    }

    private class postSwap extends AsyncTask<Void, Void, Void> {

        boolean bSuccess = false;
        /**
         * Copies of the form values, all as strings, taken when the task is built, so later
         * changes to the form do not affect the upload.
         */
        String title, content, authorID, area, latitude, longitude;

        public postSwap(String title, String content, String authorID, String area, String latitude, String longitude) {
            this.title = title;
            this.content = content;
            this.authorID = authorID;
            this.area = area;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread; the result of createSwap is not inspected, and the task
            // returns nothing.
            CNetworkManager networkManager = new CNetworkManager(CreateSwapActivity.this);
            networkManager.createSwap(title, content, authorID, area, latitude, longitude);
            return null;
        }

        @Override
        protected void onPreExecute() {
            close();
        }
    }

}
