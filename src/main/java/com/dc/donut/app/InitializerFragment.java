/*
 * Shows a welcome screen that waits for two independent tasks before it enables its "Done" button:
 * obtaining a GCM registration id and having a stored location. On each start, onStart checks the
 * location providers, registers a content observer on DonutLocationManager.URI and calls restart,
 * which launches GCM registration, the location service and a new location subscriber. Each
 * completion sets its own flag through gcmDone or locationDone, and done enables the button once
 * both flags are set. The progress image spins while either task reports progress. A retry from
 * either task puts the button into an error state, and clicking it runs restart again.
 */
package com.dc.donut.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.gcm.GcmRegisterTask;
import com.dc.donut.app.gcm.GcmRegistrationManager;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.images.CircularImageTransformation;
import com.dc.donut.app.images.UserInfoManager;
import com.dc.donut.app.location.DonutActiveLocationSubscriber;
import com.dc.donut.app.location.LocationListenerService;
import com.dc.donut.client.auth.IAuthProvider;
import com.squareup.picasso.Picasso;

public class InitializerFragment extends Fragment {

    private static final String TAG = InitializerFragment.class.getSimpleName();

    private Context context;
    /**
     * Same object as context, cast in onAttach, so the host activity must be a TitlesActivity or
     * onAttach throws ClassCastException.
     */
    private TitlesActivity activity;

    private AlertDialog locationDisabledAlertDialog;
    private ImageView progressImageView;
    private Animation rotationAnimation;

    private Button welcomeDoneButton;

    private DonutActiveLocationSubscriber locationSubscriber;

    /**
     * Set by the GCM task's and the subscriber's progress hooks, and read together by
     * showProgressBar and hideProgressBar. If location finishes while GCM is still running, the
     * image keeps spinning.
     */
    private boolean locationInProgress;
    private boolean gcmInProgress;

    /**
     * Fires for any change at or below DonutLocationManager.URI, because it is registered with
     * notifyForDescendants true. It marks location done only when a stored location actually
     * exists. The Handler is bound to the Looper of the thread that constructs the fragment.
     */
    private ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (DonutLocationManager.getLocation(context) != null) {
                locationDone();
            }
        }
    };

    /**
     * Once true, these stay true for the life of this fragment instance; restart does not clear
     * them.
     */
    private boolean locationDone = false;
    private boolean gcmDone = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.initializer_fragment, container, false);

        // catches clicks outside the "Done" button
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        welcomeDoneButton = (Button) view.findViewById(R.id.welcome_done);
        welcomeDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's label doubles as its state. The "done" label removes this fragment
                // with slide animations and tells the activity. The "error" label switches to
                // "retrying" and runs restart. Any other label, such as "retrying", makes the
                // click do nothing.
                String done = context.getResources().getString(R.string.welcome_done);
                String error = context.getResources().getString(R.string.welcome_error);

                if (welcomeDoneButton.getText().toString().equals(done)) {
                    activity.getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(
                                    android.R.anim.slide_in_left,
                                    android.R.anim.slide_out_right)
                            .remove(InitializerFragment.this).commit();

                    activity.onHideInitializerFragment();
                }
                if (welcomeDoneButton.getText().toString().equals(error)) {
                    welcomeDoneButton.setText(R.string.welcome_retrying);
                    restart();
                }
            }
        });
        // Stays disabled until done() sees both tasks finished or showRetry reports a failure.
        welcomeDoneButton.setEnabled(false);

        populateWelcomeScreen(view);

        progressImageView = (ImageView) view.findViewById(R.id.welcome_screen_progress_bar);
        rotationAnimation = AnimationUtils.loadAnimation(context, R.anim.clockwise_refresh);
        // Repeats indefinitely, so the image spins until hideProgressBar calls clearAnimation.
        rotationAnimation.setRepeatCount(Animation.INFINITE);

        return view;
    }

    private void populateWelcomeScreen(View view) {
        Picasso picasso = Providers.getPicasso(context);
        IAuthProvider authProvider = DonutAuthManager.getAuthProvider(context);

        // Shows the same placeholder while the image loads and if loading fails.
        picasso.load(Uri.parse(UserInfoManager.getImageUrl(authProvider)))
                .transform(new CircularImageTransformation(context))
                .placeholder(R.drawable.donut_image_user_placeholder)
                .error(R.drawable.donut_image_user_placeholder)
                .into((ImageView) view.findViewById(R.id.welcome_screen_self_profile_image));

        String welcomeTitleFormat = view.getContext().getResources().getString(R.string.welcome_title);
        // Uses the first whitespace-separated token, so "Ann Lee" becomes "Ann". A name that
        // starts with whitespace yields an empty first token.
        String firstName = authProvider.getUserName().split("\\s+")[0];
        String welcomeTitle = String.format(welcomeTitleFormat, firstName);
        ((TextView) view.findViewById(R.id.welcome_screen_self_user_name)).setText(welcomeTitle);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        this.activity = (TitlesActivity) activity;
    }

    private void checkPrerequisites() {
        // check if location is enabled
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider is enough to skip the dialog.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean isAnyProviderEnabled = gpsEnabled || networkEnabled;

        if (!isAnyProviderEnabled) {
            // The dialog cannot be cancelled; its only button opens the system location settings.
            // It is kept in a field so onStop can dismiss it. Because the check runs in every
            // onStart, coming back from settings checks the providers again.
            locationDisabledAlertDialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.locationAlertTitle)
                    .setMessage(R.string.locationAlertMessage)
                    .setPositiveButton(R.string.locationAlertPositive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void generateRegistrationId() {
        // A saved id completes the GCM half at once, without starting a task.
        String gcmRegistrationId = GcmRegistrationManager.getSavedRegId(context);
        if (gcmRegistrationId != null) {
            gcmDone();
        } else {
            // The task's hooks feed the shared progress flags, the retry state and gcmDone. It is
            // executed with no parameters.
            new GcmRegisterTask(context) {
                @Override
                protected void showProgressDialog() {
                    gcmInProgress = true;
                    InitializerFragment.this.showProgressBar();
                }

                @Override
                protected void hideProgressDialog() {
                    gcmInProgress = false;
                    InitializerFragment.this.hideProgressBar();
                }

                @Override
                protected void showRetryDialog() {
                    showRetry();
                }

                @Override
                protected void success() {
                    gcmDone();
                }
            }.execute((Object[]) null);
        }
    }

    private void showProgressBar() {
        // Posted to the UI thread because these hooks can be called off the main thread. The image
        // starts only while at least one task is still flagged as in progress.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (locationInProgress || gcmInProgress) {
                    progressImageView.startAnimation(rotationAnimation);
                    progressImageView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideProgressBar() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The image hides only when neither task is in progress, so whichever task
                // finishes last clears it.
                if (!locationInProgress && !gcmInProgress) {
                    progressImageView.clearAnimation();
                    progressImageView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private DonutActiveLocationSubscriber createSubscriber() {
        // These hooks mirror the GCM task's hooks, but there is no success hook. Location
        // completion arrives through the content observer or through the direct check in restart.
        return new DonutActiveLocationSubscriber(context, activity) {
            @Override
            protected void showProgressDialog() {
                locationInProgress = true;
                InitializerFragment.this.showProgressBar();
            }

            @Override
            protected void hideProgressDialog() {
                locationInProgress = false;
                InitializerFragment.this.hideProgressBar();
            }

            @Override
            protected void showRetryDialog() {
                showRetry();
            }
        };
    }

    /**
     * A failure from either task enables the button with the error label and shows a toast.
     * Clicking the button then calls restart.
     */
    private void showRetry() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                welcomeDoneButton.setText(R.string.welcome_error);
                welcomeDoneButton.setEnabled(true);
                Toast.makeText(context, R.string.welcome_error_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        checkPrerequisites();
        // The observer is registered before restart, so a location stored while restart runs still
        // triggers locationDone.
        context.getContentResolver().registerContentObserver(DonutLocationManager.URI, true, observer);
        restart();
    }

    private void restart() {
        // Disabled again so the button cannot be clicked while the tasks are retrying.
        this.welcomeDoneButton.setEnabled(false);

        generateRegistrationId();

        Intent intent = new Intent(context, LocationListenerService.class);
        activity.startService(intent);

        // Any previous subscriber is stopped first, so only one subscriber is active after each
        // restart.
        if (locationSubscriber != null) {
            locationSubscriber.stop();
        }
        locationSubscriber = createSubscriber();
        locationSubscriber.start();

        // a location may already be known, in which case the observer won't be notified
        if (DonutLocationManager.getLocation(context) != null) {
            locationDone();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationDisabledAlertDialog != null) {
            locationDisabledAlertDialog.dismiss();
        }
        // Undoes the registration made in onStart; the subscriber is stopped as well, so no
        // location work continues while the fragment is stopped.
        context.getContentResolver().unregisterContentObserver(observer);
        if (locationSubscriber != null) {
            locationSubscriber.stop();
        }
    }

    private void locationDone() {
        locationDone = true;
        done();
    }

    private void gcmDone() {
        gcmDone = true;
        done();
    }

    private void done() {
        // Whichever flag is set second enables the button. For example, with a saved GCM id,
        // gcmDone sets its flag right away, but the button stays disabled until a location is
        // known.
        if (gcmDone && locationDone) {
            welcomeDoneButton.setText(R.string.welcome_done);
            welcomeDoneButton.setEnabled(true);
        }
    }

}
