package com.dc.donut.app.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.dc.donut.model.Location;

import java.io.IOException;
import java.util.List;

/**
 * Fills in the address of a model Location. The location object passed in is returned, not a copy.
 */
public class GetAddressTask extends AsyncTask<Location, Void, Location> {

    private final static String TAG = GetAddressTask.class.getSimpleName();
    private final Context context;

    public GetAddressTask(Context context) {
        this.context = context;
    }

    /**
     * Looks up the address of the given location with a Geocoder and
     * stores it on that location.
     *
     * @param params the location to look up; only the first one is used
     * @return the same location, with its address set when the lookup
     * did not fail
     */
    @Override
    public Location doInBackground(Location... params) {
        Location loc = params[0];
        // Get a new geocoding service instance, set for localized addresses.
        Geocoder geocoder = new Geocoder(context);

        // Call the synchronous getFromLocation() method by passing in the lat/long values.
        try {
            // getFromLocation is a blocking lookup, which is why it runs in doInBackground; at
            // most one result is requested.
            List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                String currentAddress = "";

                String line = extractAddressLine(address);
                if (line != null && !line.trim().isEmpty()) {
                    currentAddress += line + ", ";
                }
                if (address.getLocality() != null && !address.getLocality().trim().isEmpty()) {
                    currentAddress += address.getLocality() + ", ";
                }
                if (address.getCountryName() != null && !address.getCountryName().trim().isEmpty()) {
                    currentAddress += address.getCountryName() + ", ";
                }
                currentAddress = currentAddress.trim();
                // Drops the trailing separator left by the appends. For example, "A, B, " is
                // trimmed to "A, B," and then becomes "A, B".
                if (!currentAddress.isEmpty() && currentAddress.charAt(currentAddress.length() - 1) == ',') {
                    currentAddress = currentAddress.substring(0, currentAddress.length() - 1);
                }
                loc.setAddress(currentAddress.trim());
            } else {
                // On an IOException neither branch runs, so the address keeps whatever value it
                // had before.
                loc.setAddress("No address found");
            }
        } catch (IOException e) {
            // Catch network or other I/O problems.
            Log.e(TAG, "Unable to get address", e);
        }
        return loc;
    }

    private static String extractAddressLine(Address address) {
        int countryLineIdx = -1;
        for (int i = address.getMaxAddressLineIndex(); i >= 0 ; i--) {
            String line = address.getAddressLine(i);
            if (line != null && address.getCountryName() != null && !line.toLowerCase().contains(address.getCountryName().toLowerCase())) {
                countryLineIdx = i;
                break;
            }
        }
        int cityLineIdx = -1;
        for (int i = countryLineIdx; i >= 0; i--) {
            String line = address.getAddressLine(i);
            if (line != null && address.getLocality() != null && !line.toLowerCase().contains(address.getLocality().toLowerCase())) {
                cityLineIdx = i;
                break;
            }
        }
        if (cityLineIdx >= 0) {
            return address.getAddressLine(cityLineIdx);
        } else if (address.getMaxAddressLineIndex() >= 0) {
            return address.getAddressLine(0);
        } else {
            return null;
        }
    }

}
