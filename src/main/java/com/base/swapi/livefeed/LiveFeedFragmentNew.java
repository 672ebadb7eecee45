package com.base.swapi.livefeed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.base.swapi.R;
import com.base.swapi.Swapi.CSwapi;
import com.base.swapi.Swapi.CreateSwapActivity;
import com.base.swapi.Swapi.SwapiView;
import com.base.swapi.Utilities;
import com.base.swapi.compass.MapLocation;
import com.base.swapi.connection.CNetworkManager;
import com.base.swapi.connection.CUser;
import com.base.swapi.connection.JSONHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class is used to create new liveFeed based on user's location
 */
public class LiveFeedFragmentNew extends Fragment
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, AbsListView.OnScrollListener {

    /*
    Declare all Views
     */
    private Button areaSelection;
    private ImageButton newPost;
    private Toolbar toolbar;
    private ListView listView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    /*
    Define variables
     */
    private CUser localUser;
    private ArrayList<CSwapi> swaps;
    private LiveFeedAdapter liveFeedAdapter;
    private boolean databaseIsEmpty;
    private boolean isLoading;
    /**
     * Creation time sent with the next fetch; it starts as "0".
     */
    private String timestamp;

    /*
    Google Play Service Interface Variables
     */
    private GoogleApiClient mGoogleApiClient;
    private Location mLastLocation;
    private boolean isConnected;

    /*
    Location variables
     */
    private double curLatitude; //The current latitude
    private double curLongitude;    //The current longitude

    /**
     * Request code passed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

    /**
     * Perform some initializations
     */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_livefeed, container, false);

        // init must run first: it creates the adapter, looks up every view used below and reads
        // the stored user's coordinates for the first fetch.
        init(v);

        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(onLivefeedItemClickListener);
        listView.setAdapter(liveFeedAdapter);

        toolbar.setTitle("");
        areaSelection.setVisibility(View.VISIBLE);
        areaSelection.setOnClickListener(areaSelectionListener);
        areaSelection.setText(localUser.getCity());

        //Initialize the swipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchSwaps(curLatitude,curLongitude,true);
            }
        });
        newPost.setOnClickListener(postNewSwapListener);

        // The first load uses the stored user's coordinates with timestamp "0", so it does not
        // wait for a Play Services connection.
        fetchSwaps(curLatitude,curLongitude, false);

        // The client is only built when Play Services is available; onStart connects it only if it
        // exists, and the GPS option checks isConnected.
        if (checkPlayServices()) {
            buildGoogleApiClient();
        }
        return v;
    }

    void init(View v) {
        // Get user data
        localUser = Utilities.getLocalUser(getActivity());
        curLatitude = localUser.getLatitude();
        curLongitude = localUser.getLongitude();
        timestamp = "0";
        liveFeedAdapter = new LiveFeedAdapter(getActivity());
        swaps = new ArrayList<>();
        progressBar = (ProgressBar)v.findViewById(R.id.livefeed_progressbar);
        listView = (ListView) v.findViewById(R.id.listLiveFeed);

        //Initialize the toolbar
        toolbar = (Toolbar)getActivity().findViewById(R.id.tool_bar);
        areaSelection = (Button) toolbar.findViewById(R.id.livefeed_toolbar_select);

        //Initialize the swipeRefreshLayout
        swipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.livefeed_swipe_refresh);
        newPost = (ImageButton) v.findViewById(R.id.fabButtonSwap);
    }

    /**
     * Get a swap by user location
     * @param refresh - check if this will insert or add latest fetch
     */
    public void fetchSwaps(double latitude, double longitude, boolean refresh) {
        // With refresh, the timestamp is recomputed from the top swap. Without it, an empty list
        // (the first start or a newly chosen area) starts again from the newest swap and may page
        // again; otherwise the current field is sent as it is, so a paging caller must set
        // timestamp first, as onScroll does.
        if (refresh) {
            // Refresh case: use the creation time of the newest swap.
            if (liveFeedAdapter.getSwapis().size() == 0) {
                timestamp = "0";
            } else if (swaps.size() < 0) {
                timestamp = "0";
            } else {
                // Index 0 holds the most recently added refresh swap, because refreshed swaps are
                // inserted at the top.
                timestamp = liveFeedAdapter.getSwapis().get(0).getCreated();
            }
        } else if (liveFeedAdapter.getSwapis().size() == 0) {
            timestamp = "0";
            databaseIsEmpty = false;
        }

        Log.d("Fetch Swaps", "Fetching swaps with timestamp " + timestamp);

        // The values are copied into the task, so later changes to timestamp or the coordinates do
        // not affect this request.
        new fetchLivefeedLatLng(getActivity(), latitude, longitude, refresh, timestamp).execute();
    }

    /*
    Asynchronous call to fetch a LiveFeed
     */
    private class fetchLivefeedLatLng extends AsyncTask<Void, Void, Void> {

        private Context context;
        private double latitude;
        private double longitude;
        private String timestamp;
        private boolean isRefresh;

        private JSONArray array;

        public fetchLivefeedLatLng(Context context, double latitude, double longitude, boolean isRefresh, String timestamp) {
            super();
            this.context = context;
            this.latitude = latitude;
            this.longitude = longitude;
            this.isRefresh = isRefresh;
            this.timestamp = timestamp;
        }

        @Override
        protected void onPreExecute() {
            // Set on the UI thread before the background work starts, so onScroll cannot start a
            // second page load meanwhile.
            isLoading = true;
            // Only a non-refresh load shows the progress bar; a refresh uses the swipe layout's
            // own spinner.
            if(!isRefresh) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            CNetworkManager networkManager = new CNetworkManager(context);
            array = networkManager.getSwapsByLatLng(timestamp, isRefresh, latitude, longitude);

            // A non-refresh page with fewer than 10 swaps marks the feed as exhausted, and
            // onScroll stops asking for older ones. For example, a page of 7 swaps ends paging. A
            // refresh, a failed fetch (array is null) or a page of an area the user has left since
            // never sets this flag.
            if (array != null && array.length() < 10 && !isRefresh && latitude == curLatitude && longitude == curLongitude) {
                databaseIsEmpty = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(!isRefresh) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            // A failed fetch (array is null) and a page of an area the user has left since add
            // nothing.
            for (int i = 0; array != null && latitude == curLatitude && longitude == curLongitude && i < array.length(); i++) {
                try {
                    CSwapi swap = JSONHelper.jsonToSwap(array.getJSONObject(i));
                    // With isRefresh each swap goes to the top, otherwise it is appended. A swap
                    // that fails to parse is skipped and the rest of the page is still added.
                    liveFeedAdapter.addSwap(swap, isRefresh);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The list learns of the new rows only here, after the whole page has been added.
            liveFeedAdapter.notifyDataSetChanged();
            //End the refresh of the swipe layout
            swipeRefreshLayout.setRefreshing(false);

            // Cleared last, so onScroll can request the next page only after this one is shown.
            isLoading = false;
        }
    }

    /*
    This method will show when user clicks on the neighborhood to choose if he/she wants to change location
     */
    public void showSelection(View v) {
        /*
        Inflate selection layout
         */
        LayoutInflater layoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.livefeed_selection, null, false);
        final TextView txtGPS = (TextView)customView.findViewById(R.id.use_location);
        final TextView txtNeighborhood = (TextView)customView.findViewById(R.id.use_neighborhood);
        final TextView txtManually = (TextView)customView.findViewById(R.id.use_manual);

        /*
        Inflate popup window
         */
        final PopupWindow popWindow = new PopupWindow(customView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable together with outside-touchable lets a touch outside the popup
        // dismiss it.
        popWindow.setBackgroundDrawable(new ColorDrawable());
        popWindow.setFocusable(false);
        popWindow.setOutsideTouchable(true);
        popWindow.showAsDropDown(v);

        //Set onclick for all textviews
        txtNeighborhood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the list first so swaps from the previous area are not mixed with the new
                // fetch.
                liveFeedAdapter.clearListView();
                areaSelection.setText(localUser.getCity());
                curLatitude = localUser.getLatitude();
                curLongitude = localUser.getLongitude();
                fetchSwaps(curLatitude, curLongitude,false);
                popWindow.dismiss();
            }
        });

        //Set onclick for all textviews
        txtGPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                First check if the client is connected
                 */
                if(isConnected) {
                    mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                    // getLastLocation returns null when no location is known; the user is told,
                    // and the popup stays open.
                    if (mLastLocation != null) {
                        /*
                        Use geocoder to convert latitude and longitude to cityname
                         */
                        Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
                        try {
                            // Only the area label depends on the geocoder; if the lookup fails or
                            // finds nothing, the label keeps its text and the feed still moves.
                            List<Address> addresses = gcd.getFromLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude(), 1);
                            if (addresses != null && addresses.size() > 0) {
                                areaSelection.setText(addresses.get(0).getLocality());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        //Delete old list and change the Latitude and Longitude
                        liveFeedAdapter.clearListView();
                        curLatitude = mLastLocation.getLatitude();
                        curLongitude = mLastLocation.getLongitude();
                        fetchSwaps(curLatitude, curLongitude, false);
                        popWindow.dismiss();
                    } else {
                        Utilities.showMessage(getResources().getString(R.string.nolocation), getActivity());
                    }
                } else {
                    Utilities.showMessage(getResources().getString(R.string.nogoogleplay), getActivity());
                }
            }
        });

        //Set onclick for all textviews
        txtManually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                Start map location activity
                 */
                Intent map = new Intent(getActivity(), MapLocation.class);
                // Request code 2 is what onActivityResult matches to apply the picked map
                // location.
                startActivityForResult(map,2);
            }
        });
    }

    /*
    Connect the Google Api Client if it has been built
     */
    @Override
    public void onStart() {
        super.onStart();
        // The client is null when Play Services was unavailable, so no connection is attempted.
        if(mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        if(mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /*
    if client is connected
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // This flag is the only gate for the GPS option.
        isConnected = true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /*
    If client could not connect
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Utilities.showMessage(getResources().getString(R.string.nogoogleplay), getActivity());
    }

    /*
    Open the clicked swap
     */
    AdapterView.OnItemClickListener onLivefeedItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            // The clicked position indexes the adapter's list directly, so row order and list
            // order must match.
            bundle.putParcelable("Swap", liveFeedAdapter.getSwapis().get(position));
            Intent intent = new Intent(getActivity(), SwapiView.class);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }
    };

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Loads older swaps once the last row is visible, the list is non-empty, at least 10 swaps
        // are shown, the last page was full and no load is running. For example, with 10 rows and
        // 5 visible from row 5, 5 + 5 == 10 triggers it.
        if ((firstVisibleItem + visibleItemCount == totalItemCount)
                && totalItemCount != 0
                && liveFeedAdapter.getSwapis().size() >= 10
                && !databaseIsEmpty
                && !isLoading) {
            // Load older swaps, starting from the last one in the list.
            timestamp = liveFeedAdapter.getSwapis().get(liveFeedAdapter.getSwapis().size() - 1).getCreated();

            // Sends the creation time of the last swap in the list, set just above; fetchSwaps
            // leaves it unchanged because refresh is false.
            fetchSwaps(curLatitude, curLongitude, false);
        }
    }

    /*
    Build the new Google API client to start a GPS connection
     */
    protected synchronized void buildGoogleApiClient() {
        // This fragment receives both connection callbacks; only the location API is added.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Method to verify if device supports Google Play Services
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false. A user-recoverable error shows the Play
        // Services dialog with request code 1000; any other error shows a toast.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(getActivity(), "This device is not supported.", Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    /*
    This method applies the location chosen on the map when you return to the fragment
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Check if the result was ok, otherwise don't do anything
        if(resultCode != Activity.RESULT_CANCELED) {
            // A cancelled map pick changes nothing; only request code 2 is handled.
            switch (requestCode) {
                case 2:
                    if (resultCode == Activity.RESULT_OK) {
                        // Missing extras fall back to 0 for both coordinates.
                        curLatitude = data.getDoubleExtra("lat", 0);
                        curLongitude = data.getDoubleExtra("long", 0);
                        Log.d("activity reset", "Latitude " + curLatitude + " Longitude: " + curLongitude);

                      /*
                        Use geocoder to convert latitude and longitude to cityname
                         */
                        Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
                        try {
                            List<Address> addresses = gcd.getFromLocation(curLatitude, curLongitude, 1);
                            if (addresses != null && addresses.size() > 0) {
                                areaSelection.setText(addresses.get(0).getLocality());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        //Delete old list and change the Latitude and Longitude
                        liveFeedAdapter.clearListView();
                        fetchSwaps(curLatitude, curLongitude, false);
                    }
            }
        }
    }

    /* The click listener for areaSelection */
    View.OnClickListener areaSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showSelection(v);
        }
    };

    /* The click listener for newPost */
    View.OnClickListener postNewSwapListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Start the CreateSwapActivity
            Intent intent = new Intent(getActivity(), CreateSwapActivity.class);
            startActivity(intent);
        }
    };
}
