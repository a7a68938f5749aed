package com.dc.donut.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.images.CircularImageTransformation;
import com.dc.donut.app.images.UserInfoManager;
import com.dc.donut.client.auth.IAuthProvider;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * All the utility methods required by ui components are provided here.
 */
public class UiHelper {

	/**
	 * Hide the keyboard if there was one up.
	 *
	 * @param activity
	 *            the {@link Activity} holding the focused view
	 */
	public static void hideKeyboardAfterInput(Activity activity) {
		// With no focused view there is no window token, so nothing is hidden.
		if (activity.getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Safe set visibility method
	 * 
	 * @param view
	 *            the {@link View} to set visibility to
	 * @param isVisible
	 *            the visibility value
	 */
	public static void setVisibility(View view, boolean isVisible) {
		// INVISIBLE keeps the view's layout space, whereas setGone removes it. The view is changed
		// only when its visibility differs.
		if (isVisible) {
			if (view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (view.getVisibility() != View.INVISIBLE) {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Safe set visibility for fully removing from the layout manager.
	 * 
	 * @param view
	 *            the {@link View} to set visibility to
	 * @param isVisible
	 *            the visibility value
	 */
	public static void setGone(View view, boolean isVisible) {
		if (isVisible) {
			if (view.getVisibility() != View.VISIBLE) {
				view.setVisibility(View.VISIBLE);
			}
		} else {
			if (view.getVisibility() != View.GONE) {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Scroll the map so that its center lies at the center of the given view
	 * and move the marker accordingly
	 * 
	 * @param childView
	 *            the view the map center should be moved to
	 * @param map
	 *            the fragment containing the map
	 * @param marker
	 *            the map marker to translate
	 * @param context
	 *            the context to find resources from
	 * @return the applied camera update or null if the map was not available
	 */
	public static CameraUpdate adjustMap(View childView, SupportMapFragment map, View marker, Context context) {

		// map was not available do nothing
		if (map == null) {
			return null;
		}

		// The map first recenters on the stored location, and the scroll below is relative to
		// that. A missing map shows a toast there and returns null here.
		adjustMap(map, context);

		GoogleMap googleMap = map.getMap();
		if (googleMap == null) {
			return null;
		}

		View parent = map.getView();
		// These are center points, with the half size in integer division. A parent at x 0 and
		// width 1080 gives 540; a child at x 100 and width 200 gives 200, so the camera scrolls by
		// 340.
		float parentX = parent.getX() + parent.getWidth() / 2;
		float parentY = parent.getY() + parent.getHeight() / 2;

		float childX = childView.getX() + childView.getWidth() / 2;
		float childY = childView.getY() + childView.getHeight() / 2;

		float diffCameraX = parentX - childX;
		// The marker's bottom margin is subtracted from the vertical offset, so the map point
		// lands that far below the child's center.
		float diffCameraY = (parentY - childY) - context.getResources().getDimension(R.dimen.map_marker_bottom_margin);

		// scroll to the adjusted location
		CameraUpdate changeMapLocation = CameraUpdateFactory.scrollBy(diffCameraX, diffCameraY);
		googleMap.animateCamera(changeMapLocation);

		// correct the markers location
		marker.setTranslationX(-diffCameraX);
		marker.setTranslationY(-diffCameraY);

		return changeMapLocation;
	}

	/**
	 * Move the map to the {@link DonutLocationManager} point
	 * 
	 * @param mapFragment
	 *            the current main map
	 * @param context
	 *            the context to find resources from
	 */
	public static void adjustMap(SupportMapFragment mapFragment, Context context) {

		// map was not available do nothing
		if (mapFragment == null) {
			return;
		}

		GoogleMap googleMap = mapFragment.getMap();
		if (googleMap == null) {
			Crashlytics.log("Maps not available");
			Toast.makeText(context, "Maps not available", Toast.LENGTH_LONG).show();
			return;
		}
		LatLng latLong = DonutLocationManager.getLatLong(context);
		if (latLong != null) {
			// The zoom is seven levels below the map's maximum, e.g. a maximum of 21 gives 14.
			// With no stored location the camera stays where it is.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLong, googleMap.getMaxZoomLevel() - 7));
		}
	}

	/**
	 * Moves the map but also gives the option to do some animations
	 * 
	 * @param mapFragment
	 *            the fragment containing the map
	 * @param context
	 *            the context to find resources from
	 * @param cameraUpdate
	 *            the update to animate after moving, may be null
	 */
	public static void animateMap(SupportMapFragment mapFragment, Context context, CameraUpdate cameraUpdate) {

		// map was not available do nothing
		if (mapFragment == null) {
			return;
		}

		GoogleMap googleMap = mapFragment.getMap();
		if (googleMap == null) {
			return;
		}
		LatLng latLong = DonutLocationManager.getLatLong(context);
		// Without a stored location the given cameraUpdate is not animated either.
		if (latLong != null) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLong, googleMap.getMaxZoomLevel() - 7));
			if (cameraUpdate != null) {
				googleMap.animateCamera(cameraUpdate);
			}
		}
	}

	/**
	 * Move the map to the given point
	 * 
	 * @param mapFragment
	 *            the current main map
	 * @param context
	 *            the context to find resources from
	 * @param latLong
	 *            the point to move the map to
	 */
	public static void adjustMap(SupportMapFragment mapFragment, Context context, LatLng latLong) {
		// map was not available do nothing
		if (mapFragment == null) {
			return;
		}

		GoogleMap googleMap = mapFragment.getMap();
		if (googleMap == null) {
			Crashlytics.log("Maps not available");
			Toast.makeText(context, "Maps not available", Toast.LENGTH_LONG).show();
			return;
		}
		// Unlike the other overloads, latLong is not null-checked here.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLong, googleMap.getMaxZoomLevel() - 7));

	}

	/**
	 * Display a short centered Toast.
	 * 
	 * @param msgId
	 *            the message id to display
	 * @param context
	 *            the {@code Context} to build the {@code Toast} upon
	 */
	public static void displayShortToast(int msgId, Context context) {
		Toast toast = Toast.makeText(context, msgId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Display a short centered Toast.
	 * 
	 * @param msg
	 *            the message to display
	 * @param context
	 *            the {@code Context} to build the {@code Toast} upon
	 */
	public static void displayShortToast(String msg, Context context) {
		Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Display a long centered Toast.
	 * 
	 * @param msgId
	 *            the message id to display
	 * @param context
	 *            the {@code Context} to build the {@code Toast} upon
	 */
	public static void displayLongToast(int msgId, Context context) {
		Toast toast = Toast.makeText(context, msgId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Write some text on top of a drawable and return the {@code BitmapDrawable}
	 * 
	 * @param drawableId
	 *            the drawable id to write on
	 * @param text
	 *            the text to write on the initial drawable
	 * @param context
	 *            the context to find resources from
	 * @return the drawable with the text written on it
	 */
	public static BitmapDrawable writeOnDrawable(int drawableId, String text, Context context) {

		// Resource bitmaps are decoded immutable. A mutable ARGB_8888 copy is needed before a
		// Canvas can draw on it.
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLUE);
		paint.setTextSize(100);

		Canvas canvas = new Canvas(bm);
		// The text starts at x 0 with its baseline at one third of the height, at a fixed size of
		// 100 px whatever the bitmap size.
		canvas.drawText(text, 0, bm.getHeight() / 3, paint);

		return new BitmapDrawable(context.getResources(), bm);
	}

	/**
	 * Creates a transparent progress dialog
	 * 
	 * @param context
	 *            the {@link Context} to build from
	 * @return the shown dialog
	 */
	public static ProgressDialog createTransparentProgressDialog(Context context) {

		ProgressDialog progressDialog = new ProgressDialog(context, AlertDialog.THEME_TRADITIONAL);
		progressDialog.setCancelable(false);
		// The dialog is shown before its content is replaced, because ProgressDialog installs its
		// own layout when first shown and would overwrite an earlier one.
		progressDialog.show();

		// replace the dialog content with the spinner layout
		progressDialog.setContentView(R.layout.loading_spinner);

		return progressDialog;
	}

	/**
	 * Get a readable relative time string from a date.
	 *
	 * @param when
	 *            the date which we should convert the difference into a
	 *            readable string
	 * @return a readable time string
	 */
	public static CharSequence getTimeString(Date when) {
		long now = System.currentTimeMillis();
		long instant = when.getTime();

		// make sure that this does not get a future when
		if (instant > now) {
			instant = now;
		}

		return DateUtils.getRelativeTimeSpanString(instant, now, DateUtils.MINUTE_IN_MILLIS,
				DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
	}

	/**
	 * Check to see if we got a network
	 * 
	 * @return boolean value that indicates whether we got a working network to
	 *         connect to
	 */
	public static boolean isNetworkConnected() {
		boolean connected = true;
		// This opens a blocking HTTP connection, so it must not run on the main thread. Any
		// IOException counts as no network.
		try {
			URL url = new URL("http://www.google.com");
			URLConnection urlConnect = url.openConnection();
			urlConnect.getContent();
		} catch (IOException e) {
			connected = false;
		}

		return connected;
	}

	/**
	 * Pops up a list view dialog menu which on item clicked closes itself and
	 * does the specified action.
	 *
	 * @param context
	 *            the context of the {@code Activity} that called that method
	 * @param inflater
	 *            all purpose {@code LayoutInflater} for setup
	 * @param menuItemClickListener
	 *            the on item clicked listener for creating dialog
	 *            interactivity
	 * @param menuItemsAdapter
	 *            the adapter that is responsible for showing the menu items
	 */
	public static void displayListMenu(Context context, final LayoutInflater inflater,
			final AdapterView.OnItemClickListener menuItemClickListener, ListAdapter menuItemsAdapter) {

		// get a dialog
		final Dialog dialog = new Dialog(context);

		// set up the content of the pop up
		final View view = inflater.inflate(R.layout.list_items_menu, null);
		final ListView menu = ((ListView) view.findViewById(R.id.items_list));
		menu.setAdapter(menuItemsAdapter);
		// close the dialog and pass the click on to the provided listener
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// The dialog closes before the caller's listener runs.
				dialog.dismiss();
				menuItemClickListener.onItemClick(parent, v, pos, id);
			}
		});

		// setup the dialog to remove the title bar and hold our view
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);

		// show the dialog menu
		dialog.show();
	}

	/**
	 * Populates the donut drawer header with the user's image and name.
	 *
	 * @param view
	 *            the view that provides visibility on the header elements
	 * @param context
	 *            the context to find system services
	 * @param authProvider
	 *            the information and resources for the authed user
	 */
	public static void populateDrawerHeader(View view, Context context, IAuthProvider authProvider) {
		Picasso picasso = Providers.getPicasso(context);

		// The placeholder is shown while the image loads and also when loading fails.
		picasso.load(Uri.parse(UserInfoManager.getImageUrl(authProvider))).transform(new CircularImageTransformation(context))
				.placeholder(R.drawable.donut_image_user_placeholder).error(R.drawable.donut_image_user_placeholder)
				.into(((ImageView) view.findViewById(R.id.drawer_self_profile_image)));

		((TextView) view.findViewById(R.id.drawer_self_user_name)).setText(authProvider.getUserName());
	}
}
