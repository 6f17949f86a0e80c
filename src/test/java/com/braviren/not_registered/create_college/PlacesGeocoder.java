package com.braviren.not_registered.create_college;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoder for these tests: it finds the places a test gives it and nothing else.
 * (Robolectric's own answers only the asynchronous lookup; the app asks synchronously.)
 */
@Implements(Geocoder.class)
public class PlacesGeocoder {

    /**
     * The map is static, so places stay for every later test in the JVM. Keys carry a UUID or tag
     * so they do not clash.
     */
    private static final Map<String, Address> places = new HashMap<>();

    public static void add(String place, double latitude, double longitude) {
        Address address = new Address(Locale.getDefault());
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        places.put(place, address);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        // Only an exact match counts, and at most one address comes back whatever maxResults is.
        Address address = places.get(locationName);
        return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
    }
}
