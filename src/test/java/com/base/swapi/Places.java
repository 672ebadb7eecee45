package com.base.swapi;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Test shadow of the platform Geocoder (named in robolectric.properties, so every test shares one
 * sandbox): the locality of the nearest place a test named, within about 10 km; none elsewhere.
 * A place named null answers null, as a geocoder without a backend does.
 */
@Implements(Geocoder.class)
public class Places {
    private static final List<Address> named = new ArrayList<Address>();

    public static void name(double latitude, double longitude, String locality) {
        Address address = new Address(Locale.GERMANY);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setLocality(locality);
        named.add(address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<Address>();
        for (Address address : named) {
            if (Math.abs(address.getLatitude() - latitude) < 0.1 && Math.abs(address.getLongitude() - longitude) < 0.1) {
                if (address.getLocality() == null) {
                    return null;
                }
                found.add(address);
                break;
            }
        }
        return found;
    }
}
