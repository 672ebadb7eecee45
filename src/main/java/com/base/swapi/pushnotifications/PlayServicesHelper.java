/*
 * Checks on construction whether Google Play services can be used and, only if they can, registers
 * the device for push messages on a background thread and logs the returned registration id. When
 * services are missing, the user sees either the library's repair dialog or a long toast, and
 * nothing is registered. The constructor is the only entry point, so building a helper starts the
 * whole sequence.
 */
package com.base.swapi.pushnotifications;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Checks Play services as the fragments do and registers this device for push messages.
 */
public class PlayServicesHelper {

    private static final String TAG = "PlayServicesHelper";
    private static final String SENDER_ID = "YOUR_SENDER_ID";
    /**
     * Request code for the repair dialog; the activity gets the dialog's outcome back under this
     * code.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    private Activity activity;

    public PlayServicesHelper(final Activity activity) {
        this.activity = activity;
        if (checkPlayServices()) {
            // register blocks on network I/O, so it runs in an AsyncTask instead of the calling UI
            // thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String registrationId = GoogleCloudMessaging.getInstance(activity).register(SENDER_ID);
                    Log.i(TAG, "Registered for push: " + registrationId);
                    return null;
                }
            }.execute();
        }
    }

    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(activity, "This device is not supported.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }
}
