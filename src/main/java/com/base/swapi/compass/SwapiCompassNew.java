/*
 * Shows nearby users as dots on a spinning radar and lets the user pick them by touch. fetchUser
 * takes the fused last location, or else the local user's stored coordinates, and starts
 * RadarUsers, which loads the neighbour list off the main thread and then draws it at a 5 km
 * radius. addUserToRadar turns each user's bearing and distance into a pixel offset from the
 * compass centre, and the seek bar redraws the same list at a chosen radius. A touch on the
 * compass passes the dots near it to showUser, which lists them in a panel.
 */
package com.base.swapi.compass;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.base.swapi.R;
import com.base.swapi.Utilities;
import com.base.swapi.connection.CNetworkManager;
import com.base.swapi.connection.CServer;
import com.base.swapi.connection.CUser;
import com.base.swapi.materialviews.SlidingTabLayout;
import com.base.swapi.neighborgallery.NeighborGallery;
import com.base.swapi.profil.ProfileActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

public class SwapiCompassNew extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = SwapiCompassNew.class.getSimpleName();
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    private boolean isGPSEnabled;
    private Animation rotation;
    private Animation rotation2;
    private LocationManager mService;
    private SeekBar seekBar;
    private ImageView beam;
    private TextView txtRadius;
    private RelativeLayout compass;
    private RelativeLayout radarContainer;
    private ImageButton neighborGrid;
    private LinearLayout userContainer;
    /**
     * Null until the first fetch ends; RadarUsers assigns it from its background thread, and the
     * drawing, gallery and seek bar paths read it.
     */
    private ArrayList<CUser> radarUsers;
    /**
     * Kept in step with the compass's child views: addUserToRadar clears both together and adds
     * each dot to both, and the touch hit test walks this list.
     */
    private ArrayList<RadarItemView> radarItems;
    /**
     * Origin for every bearing; fetchUser sets it to the fused location or to the local user's
     * stored position, so later seek bar redraws use the same point.
     */
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    private SlidingTabLayout tabs;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_radar, container, false);

        // Only a starting value; onStart also treats a known last location as enabled.
        isGPSEnabled = Utilities.isGPSEnabled(getActivity());

        beam = (ImageView) rootView.findViewById(R.id.imageViewBeamer);
        rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.beam_scotty);
        rotation.setRepeatCount(Animation.INFINITE);
        beam.startAnimation(rotation);

        compass = (RelativeLayout) rootView.findViewById(R.id.imageViewCompass);
        rotation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.beam_background);
        rotation2.setRepeatCount(Animation.INFINITE);
        compass.startAnimation(rotation2);

        txtRadius = (TextView) rootView.findViewById(R.id.radius);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        userContainer = (LinearLayout) rootView.findViewById(R.id.userContainer);
        radarContainer = (RelativeLayout) rootView.findViewById(R.id.radar_container);
        tabs = (SlidingTabLayout) getActivity().findViewById(R.id.tabs);
        neighborGrid = (ImageButton) rootView.findViewById(R.id.showNeighborGrid);
        radarItems = new ArrayList<>();

        // Progress is in metres, 0 to 5000; the final setProgress starts it at the maximum,
        // matching the "5 KM" label and the 5 km that RadarUsers draws with.
        seekBar.setMax(5000);
        seekBar.incrementProgressBy(250);
        seekBar.setProgress(5000);
        txtRadius.setText("Radius: " + "5 KM");

        neighborGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the first fetch ends, or after a failed one, there is no list to show.
                if (radarUsers == null) {
                    return;
                }
                Intent i = new Intent(getActivity(), NeighborGallery.class);
                i.putParcelableArrayListExtra("user", radarUsers);
                getActivity().startActivity(i);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                if (isGPSEnabled) {
                    // Converts metres to the kilometres addUserToRadar expects. For i = 750 the
                    // label reads "750 m" and value becomes 0.75, so the second test fails; for i
                    // = 2500 only the second branch runs, giving 2.5 and "2.5 KM".
                    float value = (float) (i / 1.0);
                    if (value < 1000) {
                        txtRadius.setText("Radius: " + (int) value + " m");
                        value = (float) (value / 1000.0);
                    }
                    if (value >= 1000) {
                        value = (float) (value / 1000.0);
                        txtRadius.setText("Radius: " + String.format("%.1f", value) + " KM");
                    }
                    addUserToRadar(mLastLocation, radarUsers, value);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // With the flag off, progress changes draw nothing, so dragging offers the
                // location settings instead.
                if (!isGPSEnabled) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle("GPS deaktiviert")
                            .setMessage("GPS deaktiviert, GPS jetzt aktivieren?")
                            .setPositiveButton("Einstellungen öffnen", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    getActivity().startActivity(intent);
                                }
                            })
                            .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            }).show();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        compass.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The panel ends up visible only if some dot matched: once userFound is set, later
                // misses no longer hide it.
                boolean userFound = false;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ArrayList<CUser> selectedUsers = new ArrayList<>();
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    for (int ax = 0; ax < radarItems.size(); ax++) {
                        RadarItemView radarItemView = radarItems.get(ax);
                        // Straight-line distance in pixels from the touch to the dot's stored
                        // position; a dot at (100, 100) and a touch at (190, 220) give sqrt(8100 +
                        // 14400) = 150, which still counts as a hit.
                        double distance = Math.sqrt(Math.pow(radarItemView.x - x, 2.0) + Math.pow(radarItemView.y - y, 2.0));
                        if (distance <= 150.0) {
                            userContainer.setVisibility(View.VISIBLE);
                            txtRadius.setVisibility(View.INVISIBLE);
                            seekBar.setVisibility(View.INVISIBLE);
                            selectedUsers.add(radarItemView.user);
                            userFound = true;
                        }

                        if (!userFound) {
                            userContainer.setVisibility(View.INVISIBLE);
                            txtRadius.setVisibility(View.VISIBLE);
                            seekBar.setVisibility(View.VISIBLE);
                        }
                    }
                    // Runs even when nothing matched, so a tap on empty radar clears the previous
                    // list.
                    showUser(selectedUsers);
                }
                return true;
            }
        });

        radarContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Sees only touches no child consumed, so taps on the compass do not arrive here.
                // The touch's on-screen y is compared with the panel's on-screen top; returning
                // false leaves the event unconsumed.
                float x = motionEvent.getX();
                float y = motionEvent.getRawY();
                int[] containerLocation = new int[2];
                userContainer.getLocationOnScreen(containerLocation);

                if (y > containerLocation[1]) {
                    userContainer.setVisibility(View.INVISIBLE);
                    txtRadius.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                }

                return false;
            }
        });

        // Only builds the client; onStart connects it, and onConnected then fetches.
        buildGoogleApiClient();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
        // When this is non-null, fetchUser runs here and again from onConnected, so one start can
        // fetch twice.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

        if (mLastLocation != null) {
            isGPSEnabled = true;
        }

        if(isGPSEnabled) {
            fetchUser();
        }
    }

    @Override
    public void onStop() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Either branch leaves mLastLocation as the origin that RadarUsers and later redraws use.
     */
    public void fetchUser(){
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            RadarUsers radarUsers = new RadarUsers(getActivity(), mLastLocation);
            radarUsers.execute();
        } else {
            Location location = new Location("");
            location.setLatitude(Utilities.getLocalUser(getActivity()).getLatitude());
            location.setLongitude(Utilities.getLocalUser(getActivity()).getLongitude());
            mLastLocation = location;
            RadarUsers radarUsers = new RadarUsers(getActivity(), location);
            radarUsers.execute();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        fetchUser();
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Computes the initial great-circle bearing from location to the target, in degrees clockwise
     * from north in the range -180 to 180, then returns its negative folded into -360 to 0. A
     * target due east gives 90 and returns -90; one due west gives -90 and returns -(360 - 90) =
     * -270.
     */
    float getHeadingForDirectionFromCoordinate(Location location, float latitude, float longitude) {
        float fLat = degreesToRadians((float) location.getLatitude());
        float fLng = degreesToRadians((float) location.getLongitude());
        float tLat = degreesToRadians(latitude);
        float tLng = degreesToRadians(longitude);

        float degree = radiansToDegrees((float) Math.atan2(Math.sin(tLng - fLng) * Math.cos(tLat),
                Math.cos(fLat) * Math.sin(tLat)
                        - Math.sin(fLat) * Math.cos(tLat) * Math.cos(tLng - fLng)));

        if (degree >= 0) {
            return -degree;
        } else {
            return -(360 + degree);
        }
    }

    /**
     * Registers this fragment for both connection callbacks and requests only the location API.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Returns true only on SUCCESS; otherwise it shows the platform's error dialog for recoverable
     * codes, or a toast, and returns false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(),
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(getActivity(), "This device is not supported.", Toast.LENGTH_LONG)
                        .show();
            }
            return false;
        }
        return true;
    }

    public float degreesToRadians(float degrees) {
        return (float) (degrees * Math.PI / 180);
    }

    public float radiansToDegrees(float radians) {
        return (float) (radians * 180 / Math.PI);
    }

    /**
     * Rebuilds every dot from scratch, so each call reflects only the given list and radius.
     */
    public void addUserToRadar(Location myLocation, ArrayList<CUser> radarUsers, float flRadius) {
        int currentUserID = Utilities.getLocalUser(getActivity()).getId();
        int count = compass.getChildCount();
        if (count > 0) {
            compass.removeAllViews();
            radarItems.clear();
        }
        // No list (before the first fetch ends, or after a failed one) draws no dots.
        for (int ax = 0; radarUsers != null && ax < radarUsers.size(); ax++) {
            CUser user = radarUsers.get(ax);
            // Skips the local user and any user with id 0.
            if (user.getId() != currentUserID && user.getId() != 0 && user != null) {
                RadarItemView imageView = new RadarItemView(getActivity());
                imageView.setImageResource(R.drawable.radar_dots_animation);
                imageView.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.WRAP_CONTENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
                float bearing = getHeadingForDirectionFromCoordinate(myLocation, (float) user.getLatitude(), (float) user.getLongitude());
                float userDistance = Float.parseFloat(user.getDistance());
                // Scales kilometres to pixels so that flRadius maps to half the compass width.
                // With width 600, a user 1.2 km away and a radius of 2.5 km: 300 * 1.2 / 2.5 = 144
                // px. The width is halved in integer arithmetic before the multiply.
                float distance = (compass.getWidth() / 2) * userDistance / flRadius;
                imageView.bearing = bearing;
                imageView.distance = distance;
                // With bearings from getHeadingForDirectionFromCoordinate, north (0) lies to the
                // right of the centre and east (-90) lies above it, since screen y grows downward.
                float x = (float) (distance * Math.cos(degreesToRadians(bearing)));
                float y = (float)(distance * Math.sin(degreesToRadians(bearing)));
                float centerX = compass.getWidth() / 2;
                float centerY = compass.getHeight() / 2;
                // The new view has not been laid out, so its width is still 0 and the check below
                // compares distance alone with half the compass width: 144 ≤ 300 keeps the dot,
                // while 6 km at a 5 km radius gives 360 and is skipped.
                float subCircleX = (distance + imageView.getWidth());

                // skip users that would be drawn outside the radar circle, or nowhere (a zero radius
                // gives an infinite or NaN distance)
                if (!(subCircleX <= compass.getWidth() / 2)) {
                    continue;
                }

                float newX = centerX + x;
                float newY = centerY + y;

                // The same coordinates go to setX/setY, so the hit test measures from each dot's
                // top-left corner, in compass coordinates.
                imageView.x = newX;
                imageView.y = newY;
                imageView.user = user;

                radarItems.add(imageView);
                imageView.setX(newX);
                imageView.setY(newY);
                compass.addView(imageView);
            }
        }
    }

    /**
     * Replaces the panel's rows with one per selected user; an empty list leaves the panel empty.
     */
    public void showUser(ArrayList<CUser> selectedUsers) {
        if (userContainer.getChildCount() > 0) {
            userContainer.removeAllViews();
        }
        for (int ax = 0; ax < selectedUsers.size(); ax++) {
            CUser user = selectedUsers.get(ax);
            View v = getActivity().getLayoutInflater().inflate(R.layout.radar_user, null);
            TextView txtName = (TextView) v.findViewById(R.id.radar_name);
            TextView txtDistance = (TextView) v.findViewById(R.id.radar_distance);
            ImageView imgAvatar = (ImageView) v.findViewById(R.id.radar_avatar);
            CServer server = new CServer();
            // The avatar is loaded by CServer into the row's image view.
            server.loadImage(user, 0, imgAvatar, getActivity());
            txtName.setText(user.getNickname());
            float flDistance = Float.parseFloat(user.getDistance());
            // Distances below 1 km are shown in whole metres, so 0.35 gives "350 m"; the rest use
            // one decimal, so 2.04 gives "2.0KM".
            if (flDistance < 1.0) {
                flDistance = (float) (flDistance * 1000.0);
                txtDistance.setText(String.valueOf((int) flDistance) + " m");
            } else {
                txtDistance.setText(String.format("%.1f", flDistance) + "KM");
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    // Each row opens the profile of the user it shows.
                    bundle.putParcelable(ProfileActivity.EXTRA_USER, user);
                    ProfileActivity.start(getActivity(), bundle);
                }
            });
            userContainer.addView(v);
        }
    }

    /**
     * Fetches the neighbour list on a background thread, then draws it on the main thread;
     * location is the origin both the query and the bearings use.
     */
    private class RadarUsers extends AsyncTask<Void, Void, Void> {
        Location location;
        private Context context;

        public RadarUsers(Context context, Location loc) {
            this.context = context;
            this.location = loc;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Uses the context it was started with, since the fragment may have left its activity.
            CNetworkManager networkManager = new CNetworkManager(context);
            // Writes the fragment's shared list from the background thread; onPostExecute reads it
            // after this returns.
            radarUsers = networkManager.getRadarUsers(this.location.getLatitude(), this.location.getLongitude(), Utilities.getLocalUser(context).getId());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Always redraws at 5 km, regardless of where the seek bar currently sits; nothing is
            // drawn once the fragment has left its activity.
            if (isAdded()) {
                addUserToRadar(this.location, radarUsers, 5.0f);
            }
        }
    }
}
