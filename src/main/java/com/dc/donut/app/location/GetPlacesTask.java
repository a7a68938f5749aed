/*
 * Queries the Google Places nearby search within 200 m of a location, synchronously on the calling
 * thread. The results come back as a cursor with _id, name and vicinity columns. Each shown
 * failure path gives a one-row "No places found" cursor: null location, HTTP error, bad JSON, an
 * error status, or no usable rows. So a normal return is never empty. loadingCursor makes a
 * similar placeholder row, and transform turns a row back into an object, optionally dropping
 * placeholders.
 */
package com.dc.donut.app.location;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.utils.IOUtils;
import com.dc.donut.model.Location;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPlacesTask {

    /**
     * At most 10 rows are added; skipped entries do not count toward this.
     */
    private static final int PLACES_COUNT_LIMIT = 10;
    private final String TAG = getClass().getSimpleName();
    private static final String URL = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?radius=200&key=YOUR_PLACES_API_KEY";

    public Cursor getPlaces(Location location) {
        Cursor result;
        if (location == null) {
            result = emptyCursor();
        } else {
            HttpURLConnection connection = null;
            try {
                MatrixCursor cursor = new MatrixCursor(columnNames);
                result = cursor;
                // Appends the location as a "lat,lon" query parameter to the fixed base URL.
                Uri uri = Uri.parse(URL)
                        .buildUpon()
                        .appendQueryParameter("location", location.getLatitude() + "," + location.getLongitude()).build();
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                int code = connection.getResponseCode();
                // Any status of 300 or more, redirects included, becomes an IOException and so the
                // empty cursor.
                if (code >= 300) {
                    throw new IOException(code + " " + connection.getResponseMessage());
                }
                JSONObject response = new JSONObject(IOUtils.toString(connection.getInputStream()));
                final String status = response.getString("status");
                // "OK" and any unlisted status share the parsing branch. The four listed statuses
                // log status and error_message to Crashlytics and return the empty cursor. If
                // error_message is absent, getString throws JSONException and the catch still
                // returns the empty cursor, without the log.
                switch (status) {
                    case "OK":
                    default:
                        JSONArray results = response.getJSONArray("results");
                        // _id is the index in results, so skipped entries leave gaps. For example,
                        // if entry 2 has a blank name, the ids are 0, 1, 3.
                        for (int i = 0; i < results.length() && cursor.getCount() < PLACES_COUNT_LIMIT; i++) {
                            JSONObject each = results.getJSONObject(i);
                            // A missing name or vicinity key throws JSONException, which discards
                            // every row already added and returns the empty cursor.
                            String name = each.getString("name");
                            String vicinity = each.getString("vicinity");
                            if (name == null || vicinity == null) {
                                continue;
                            }
                            name = name.trim();
                            vicinity = vicinity.trim();
                            if (name.isEmpty() || vicinity.isEmpty()) {
                                continue;
                            }
                            cursor.newRow().add(i).add(name).add(vicinity);
                        }
                        // If every entry was blank, the placeholder replaces the zero-row cursor.
                        if (cursor.getCount() == 0) {
                            result = emptyCursor();
                        }
                        break;
                    case "OVER_QUERY_LIMIT":
                    case "REQUEST_DENIED":
                    case "INVALID_REQUEST":
                    case "ZERO_RESULTS":
                        String errorMessage = response.getString("error_message");
                        Crashlytics.logException(new RuntimeException(status + "\t" + errorMessage));
                        result = emptyCursor();
                        break;
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "Unable to get places", e);
                result = emptyCursor();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return result;
    }

    public static final class DonutPlacesObject {

        private static final String NAME = "name";
        private static final String VICINITY = "vicinity";

        private final String name;
        private final String vicinity;

        public DonutPlacesObject(String name, String vicinity) {
            this.name = name;
            this.vicinity = vicinity;
        }

        public String getName() {
            return name;
        }

        public String getVicinity() {
            return vicinity;
        }

        public String toAddress() {
            return name + ", " + vicinity;
        }
    }

    /**
     * Column order must match the order of add() calls in every newRow.
     */
    private final static String[] columnNames = new String[]{BaseColumns._ID, DonutPlacesObject.NAME, DonutPlacesObject.VICINITY};

    /**
     * The cursor must already be on a row. Placeholder rows are recognized by their text; with
     * loadEmpty false they give null instead of an object.
     */
    public static DonutPlacesObject transform(Cursor cursor, boolean loadEmpty) {
        String name = cursor.getString(cursor.getColumnIndex(DonutPlacesObject.NAME));
        String vicinity = cursor.getString(cursor.getColumnIndex(DonutPlacesObject.VICINITY));
        boolean isLoading = name.equals("Loading places..") || name.equals("No places found");
        return isLoading && !loadEmpty ? null : new DonutPlacesObject(name, vicinity);
    }

    public static Cursor loadingCursor() {
        MatrixCursor cursor = new MatrixCursor(columnNames);
        // An id of -1 cannot clash with real rows, whose ids are result indices starting at 0.
        cursor.newRow().add(-1).add("Loading places..").add("");
        return cursor;
    }

    public static Cursor emptyCursor() {
        MatrixCursor cursor = new MatrixCursor(columnNames);
        cursor.newRow().add(-1).add("No places found").add("");
        return cursor;
    }
}
