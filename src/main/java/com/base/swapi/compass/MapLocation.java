/*
 * Wraps a MapView in a TouchableWrapper, centres the camera at start and, after each touch
 * release, geocodes the camera target into a locality label. Confirm puts the target's coordinates
 * into the result intent with RESULT_OK and finishes; leaving any other way keeps the default
 * cancelled result.
 */
package com.base.swapi.compass;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.base.swapi.R;
import com.base.swapi.Utilities;
import com.base.swapi.connection.CUser;
import com.base.swapi.map.TouchableWrapper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Place picker: the user pans the map, the centre's locality shows on release, and confirm returns
 * the centre as the double extras "lat" and "long".
 */
public class MapLocation extends Activity {

    private MapView map;
    private TextView txtLocality;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);
        txtLocality = (TextView) findViewById(R.id.map_locality);

        map = new MapView(this);
        // The wrapper reports touch phases; only the release is used, to refresh the label.
        TouchableWrapper wrapper = new TouchableWrapper(this);
        wrapper.addView(map);
        ((FrameLayout) findViewById(R.id.map_container)).addView(wrapper);

        // Opens on the stored user's place, else on the device's last fix, else on 0,0.
        CUser user = Utilities.getLocalUser(this);
        if (user != null) {
            map.moveCamera(new LatLng(user.getLatitude(), user.getLongitude()));
        } else {
            // The last fix may be null, and then the camera stays where the map opens.
            Location last = LocationServices.FusedLocationApi.getLastLocation(
                    new GoogleApiClient.Builder(this).addApi(LocationServices.API).build());
            if (last != null) {
                map.moveCamera(new LatLng(last.getLatitude(), last.getLongitude()));
            }
        }
        // Fills the label once before any touch.
        showLocality();

        wrapper.setTouchListener(new TouchableWrapper.OnTouchListener() {
            @Override
            public void onTouch() {
            }

            @Override
            public void onMove() {
            }

            @Override
            public void onRelease() {
                showLocality();
            }
        });

        findViewById(R.id.map_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng target = map.getCameraTarget();
                Intent data = new Intent();
                // Both values are doubles, so a caller reads them with getDoubleExtra under "lat"
                // and "long".
                data.putExtra("lat", target.latitude);
                data.putExtra("long", target.longitude);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void showLocality() {
        LatLng target = map.getCameraTarget();
        String locality = null;
        try {
            // Asks for at most one address for the target point.
            List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(target.latitude, target.longitude, 1);
            // A null or empty list, or an address without a locality, leaves locality null and the
            // label shows the unknownlocation string.
            if (addresses != null && addresses.size() > 0) {
                locality = addresses.get(0).getLocality();
            }
        } catch (IOException e) {
            // A failed lookup is only logged; the label then falls back to the unknown text.
            e.printStackTrace();
        }
        txtLocality.setText(locality != null ? locality : getString(R.string.unknownlocation));
    }
}
