/*
 * Lets the user pick a custom location by panning a map. Each camera move builds a location at the
 * map centre, gives it a new id from the out-message processor, and resolves its address in a
 * background task whose result replaces the selection and updates the label. Update saves the
 * current selection as the custom location and closes the screen, and clear saves null and closes.
 * If the map is unavailable, a toast appears, update is disabled, and neither button gets a
 * listener.
 */
package com.dc.donut.app;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.location.GetAddressTask;
import com.dc.donut.model.Location;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * Hosts a Google Map fragment.
 */
public class CustomLocationActivity extends DonutBaseActivity {

	private static final String TAG = CustomLocationActivity.class
			.getSimpleName();
	/**
	 * Null until the camera first moves; later replaced by each finished address task's result.
	 */
	private Location selectedLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_location_activity);

		final Button updateLocationButton = (Button) findViewById(R.id.updateLocation);
		Button clearCustomLocationButton = (Button) findViewById(R.id.clearCustomLocation);
		final TextView mapLocationLabel = (TextView) findViewById(R.id.mapLocationLabel);

		FragmentManager fragmentManager = getSupportFragmentManager();
		SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager
				.findFragmentById(R.id.map_fragment);
		// Get a reference to the map from the fragment
		final GoogleMap googleMap = mapFragment.getMap();

		if (googleMap == null) {
			Toast.makeText(this, "Maps not available", Toast.LENGTH_LONG)
					.show();
			updateLocationButton.setEnabled(false);
		} else {
			// Setup the map
			googleMap.setMyLocationEnabled(true);
			// Starts centred on the stored location, three zoom levels below the map's maximum.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
					DonutLocationManager.getLatLong(getBaseContext()),
					googleMap.getMaxZoomLevel() - 3));

			googleMap
					.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {

						@Override
						public boolean onMyLocationButtonClick() {
							// Recentres on the auto-detected position when there is one; returning
							// true consumes the click, so the map's own my-location camera move
							// does not run.
							if (DonutLocationManager
									.getAutoLatLong(getBaseContext()) != null) {
								googleMap
										.animateCamera(CameraUpdateFactory
												.newLatLngZoom(
														DonutLocationManager
																.getAutoLatLong(getBaseContext()),
														googleMap.getMaxZoomLevel() - 3));
							}
							return true;
						}
					});

			googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					selectedLocation = new Location();
					selectedLocation.setLatitude(position.target.latitude);
					selectedLocation.setLongitude(position.target.longitude);
					// A new id, as every stored location gets; the feed waits for the sync under it.
					selectedLocation.setId(Providers.getOutMessageProcessor(getBaseContext()).uniqueId());

					// Each camera move starts its own task; whichever finishes last sets
					// selectedLocation, and the label shows its address or the fallback text.
					new GetAddressTask(CustomLocationActivity.this) {
						@Override
						protected void onPostExecute(Location result) {
							selectedLocation = result;
							String address = result.getAddress();
							if (address == null) {
								address = "Unable to get address";
							}
							mapLocationLabel.setText(address);
						};
					}.execute(selectedLocation);
				}
			});

			updateLocationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Saves whatever selectedLocation holds at the moment, which may still lack an
					// address if its task has not finished.
					DonutLocationManager.setCustomLocation(selectedLocation,
							getBaseContext());
					finish();
				}
			});

			clearCustomLocationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DonutLocationManager.setCustomLocation(null,
							getBaseContext());
					finish();
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button.
			NavUtils.navigateUpFromSameTask(this);
			break;
		default:
			itemSelected = super.onOptionsItemSelected(item);
			break;
		}
		return itemSelected;
	}

}
