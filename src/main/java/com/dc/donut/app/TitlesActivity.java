/*
 * Shows the main thread list with a map header, a navigation drawer that switches between five
 * thread filters, a search box that filters the same list, a notifications icon and a refresh
 * spinner. Choosing a drawer entry runs selectItem, then showFeed, which stores filterType and
 * restarts the loader; cursor() builds the query for that filter, and the adapter's bindView fills
 * each row through populateTitlesRow. Content observers registered in onStart and removed in
 * onStop react to location, sync, location-polling and notification changes. They set the two
 * progress flags that setupRefreshView turns into a spinning refresh item. Until the inherited
 * globalStateReady flag is set, an InitializerFragment covers the screen and no feed is selected.
 */
package com.dc.donut.app;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.data.common.ObservedUrls;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.data.notif.NotificationProvider;
import com.dc.donut.app.data.notif.SqliteNotificationManager;
import com.dc.donut.app.data.thread.FeedOrderedCursorHelper;
import com.dc.donut.app.data.thread.SqliteSubscribedThreadManager;
import com.dc.donut.app.data.thread.SubscribedThreadProvider;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.global.LocalyticsConfig;
import com.dc.donut.app.global.LocalyticsConfigDeckView;
import com.dc.donut.app.images.CircularImageTransformation;
import com.dc.donut.app.images.UserInfoManager;
import com.dc.donut.app.inmessage.InMemorySyncStateManager;
import com.dc.donut.app.location.DistanceBucketingHandler;
import com.dc.donut.app.location.DonutCommonActiveLocationSubscriber;
import com.dc.donut.app.notifs.NotificationActivity;
import com.dc.donut.app.showcase.DonutShowcaseView;
import com.dc.donut.app.showcase.ShowcaseViewIds;
import com.dc.donut.client.inmessage.db.OpenedThreadDao;
import com.dc.donut.client.inmessage.db.PollResponseDao;
import com.dc.donut.client.inmessage.db.ReplyMappingDao;
import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.SupportMapFragment;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TitlesActivity extends DonutBaseListActivity {
   private static final String TAG = TitlesActivity.class.getSimpleName();

   /**
    * Same id for every restartLoader call, so each filter or search change replaces the single
    * loader rather than adding one.
    */
   private static final int LOADER_ID = 1;
   /**
    * Marker values for filterType that cursor() handles with its own query; the other filter
    * values are passed straight to getAllThreads.
    */
   private static final String FILTER_TYPE_NONE = "FILTER_TYPE_NONE";
   private static final String FILTER_TYPE_POLLS = "FILTER_TYPE_POLLS";
   /**
    * 30000 ms, so a content update still running 30 seconds after a location change is ended with
    * a failure toast.
    */
   private static final int LOCATION_UPDATE_TIMEOUT_MILLIS = 30000;
   private static final String fragmentTag = "InitializerFragment";

   /**
    * Both hold this activity so anonymous listeners and observers can pass it without qualifying
    * this.
    */
   private Context context;
   private TitlesActivity activity;
   private SubscribedThreadProvider subscribedThreadManager;
   private NotificationProvider notificationManager;

   private SimpleCursorAdapter cursorAdapter;
   private TextView emptyView;
   private ListView listView;
   private MenuItem refreshMenuItem;
   private MenuItem notificationsMenuItem;
   private View refreshView;
   private Animation rotationAnimation;

   /**
    * Computed by the header's layout listener from the header's size and reused to animate the
    * background map in onStart and on location changes; it stays null until the first layout pass.
    */
   private CameraUpdate cameraUpdate;

   private DonutShowcaseView notificationIconShowcaseView;
   private DonutShowcaseView composeButtonShowcaseView;

   /**
    * The one pending content-update timeout; each new location change cancels it before scheduling
    * a replacement.
    */
   private TimerTask locationUpdateTimeOutTask;

   private View navDrawer;
   private SearchView searchView;

   /**
    * Set only by showFeed and read by cursor() to pick the query.
    */
   private String filterType;

   /**
    * Pairs a label string resource with an icon drawable resource for one drawer row.
    */
   private static final class NavDrawerItem {
      private int textResId;
      private int iconResId;

      private NavDrawerItem(final int textResId, final int iconResId) {
         this.textResId = textResId;
         this.iconResId = iconResId;
      }
   }

   // @formatter:off
   private final NavDrawerItem[] navDrawerItems = {
           new NavDrawerItem(R.string.myFeed, R.drawable.donut_nav_drawer_myfeed_icon),
           new NavDrawerItem(R.string.nearby, R.drawable.donut_nav_drawer_location_icon),
           new NavDrawerItem(R.string.myThreads, R.drawable.donut_nav_drawer_mythreads_icon),
           new NavDrawerItem(R.string.favorites, R.drawable.donut_nav_drawer_favorites_icon),
           new NavDrawerItem(R.string.polls, R.drawable.donut_poll_status_off)
   };
   // @formatter:on

   private final String navigationDrawerPreviousPositionString =
         "navigationDrawerPreviousPosition";

   /**
    * Drawer position of the section shown now, where 1 to 5 are the entries and -1 means none has
    * been chosen yet; selectItem skips reloading when the same position is chosen again.
    */
   private int navigationDrawerPreviousPosition = -1;

   /**
    * Title of the current section, restored when the drawer closes; -1 leaves the drawer's own
    * title in place.
    */
   private int previousActionBarTitleId = -1;

   private DrawerLayout mDrawerLayout;
   private ActionBarDrawerToggle mDrawerToggle;
   private ListView drawerThreadItems;
   private View navDrawerHeaderView;

   /**
    * Spinner flags: contentUpdateProgress spans a location change until sync or timeout,
    * locationGettingProgress follows the location polling subscriber; either one keeps the refresh
    * item spinning.
    */
   private boolean contentUpdateProgress = false;
   private boolean locationGettingProgress = false;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // Without an auth provider the activity finishes at once; otherwise, if global state is not
      // ready, an InitializerFragment is added over the drawer layout with the action bar hidden.
      // Feed selection is then left to onHideInitializerFragment.
      super.onCreate(savedInstanceState);

      setContentView(R.layout.titles_activity);

      context = this;
      activity = this;

      subscribedThreadManager = Providers.getSubscribedThreadManager(context);
      notificationManager = Providers.getNotificationProvider(context);

      if (!globalStateReady) {
         if (DonutAuthManager.getAuthProvider(this) == null) {
            this.finish();
            return;
         }
         Fragment fragment = new InitializerFragment();
         getSupportFragmentManager().beginTransaction()
               .add(R.id.drawer_layout, fragment, fragmentTag).commit();

         getSupportActionBar().hide();
      }

      // The drawer must be set up before selectItem runs, because selectItem uses mDrawerLayout,
      // navDrawer and drawerThreadItems.
      setupNavigationDrawer();
      setupListAdapter();

      setupComposeButton();

      if (globalStateReady) {
         if (savedInstanceState == null) {
            // A fresh start opens position 1, the main feed; a restore reopens the saved position.
            selectItem(1);
         } else {
            selectItem(savedInstanceState.getInt(navigationDrawerPreviousPositionString));
         }
      }

      UiHelper.adjustMap((SupportMapFragment) getSupportFragmentManager().findFragmentById(
            R.id.bg_map_fragment), context);

      rotationAnimation = AnimationUtils.loadAnimation(context, R.anim.clockwise_refresh);
      // INFINITE repeat keeps the refresh icon turning until setupRefreshView clears the
      // animation.
      rotationAnimation.setRepeatCount(Animation.INFINITE);
   }

   /**
    * Called when initialization is done: shows the action bar, marks state ready and opens the
    * main feed, the step onCreate skipped.
    */
   protected void onHideInitializerFragment() {
      getSupportActionBar().show();
      globalStateReady = true;
      selectItem(1);
   }

   private void showcaseComposeButton() {
      // The compose tip appears only for session counts 1 through 19, after global state is ready,
      // and at most once per activity instance, since the view reference is kept afterwards.
      int sessionCount = Providers.getSessionManager(context).getSessionCount();
      if ((sessionCount >= 1) && (sessionCount < 20) && globalStateReady
            && (composeButtonShowcaseView == null)) {
         composeButtonShowcaseView =
               DonutShowcaseView.create(showcaseViews, this, ShowcaseViewIds.COMPOSE_BUTTON_ID,
                     R.id.compose_button);

         // Places the showcase's dismiss button at the bottom left with the standard button margin
         // on every side.
         int buttonMargin = (int) getResources().getDimension(R.dimen.button_margin);
         RelativeLayout.LayoutParams layoutParams =
               new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                     RelativeLayout.LayoutParams.WRAP_CONTENT);
         layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
         layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
         layoutParams.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
         composeButtonShowcaseView.setButtonPosition(layoutParams);
      }
   }

   private void showcaseNotificationIcon() {
      // Targets the point at the decor view's full width and zero height, the top right corner
      // where the notifications action sits.
      if (globalStateReady && notificationIconShowcaseView == null) {
         int right = this.getWindow().getDecorView().getWidth();
         int top = 0;

         notificationIconShowcaseView =
               DonutShowcaseView.create(showcaseViews, this, ShowcaseViewIds.NOTIFICATION_ICON_ID,
                     new PointTarget(right, top));
      }
   }

   private void recreateNotificationImage() {
      int countNotifs;
      // Try-with-resources closes the cursor as soon as it has been counted; only the row count is
      // used.
      try (Cursor cursor = notificationManager.getAll(false)) {
         countNotifs = cursor.getCount();
      }
      int imageResId;
      if (countNotifs > 0) {
         imageResId = R.drawable.donut_notifications_button_nonzero;
         // The notification tip is shown only after the menu exists, because the icon it points at
         // is in the menu.
         if (notificationsMenuItem != null) {
            showcaseNotificationIcon();
         }
      } else {
         imageResId = R.drawable.donut_notifications_button_zero;
      }

      if (notificationsMenuItem != null) {
         notificationsMenuItem.setIcon(imageResId);
      }
   }

   private void setupComposeButton() {
      Button composeButton = (Button) findViewById(R.id.compose_button);

      composeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Pressing compose also dismisses the compose tip if it is showing.
            if (composeButtonShowcaseView != null) {
               composeButtonShowcaseView.hide();
            }

            Intent intent = new Intent(context, ComposeActivity.class);
            startActivity(intent);

            // Logs the first visible list position with the click, or -1 when the list has not
            // been created.
            int index = -1;
            if (listView != null) {
               index = listView.getFirstVisiblePosition();
            }
            LocalyticsConfigDeckView.deckScreenComposeClick(context, index);
         }
      });
   }

   private void setupListAdapter() {
      // An empty from array and a null to array mean the adapter maps no columns itself; the
      // overridden bindView fills the whole row from the joined cursor.
      cursorAdapter =
            new SimpleCursorAdapter(context, R.layout.titles_row, null, new String[] {}, null, 0) {
               @Override
               public void bindView(View view, Context context, Cursor cursor) {
                  ThreadDao threadDao = SqliteSubscribedThreadManager.transformToThreadDao(cursor);
                  ReplyMappingDao replyMappingDao =
                        SqliteSubscribedThreadManager.transformToReplyMappingDao(cursor);
                  OpenedThreadDao openedThreadDao =
                        SqliteSubscribedThreadManager.transformToOpenedThreadDao(cursor);
                  PollResponseDao pollResponseDao =
                        SqliteSubscribedThreadManager.transformToPollResponseDao(cursor);
                  boolean favorite = SqliteSubscribedThreadManager.isFavorite(cursor);

                  populateTitlesRow(view, threadDao, replyMappingDao, pollResponseDao,
                        openedThreadDao, favorite, true, context);

                  ((TextView) view.findViewById(R.id.distance)).setText(DistanceBucketingHandler
                        .getDisplayText(context, threadDao.getLocation(), false));
               }
            };
      // Search text given to the adapter's filter arrives here, and the manager's filter query
      // supplies the replacement cursor.
      cursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
         @Override
         public Cursor runQuery(CharSequence constraint) {
            return subscribedThreadManager.filter(constraint.toString());
         }
      });

      AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The list's own adapter wraps the header and footer, so its getItem takes care of the
            // offset that the header adds to positions; the header and footer were added with null
            // data, so the null check skips them.
            Cursor cursor = (Cursor) listView.getAdapter().getItem(position);
            if (cursor != null) {
               ThreadDao threadDao = SqliteSubscribedThreadManager.transformToThreadDao(cursor);
               DetailsActivityInvoker.invoke(activity, threadDao);
            }
         }
      };

      final ViewGroup headerView =
            (ViewGroup) getLayoutInflater().inflate(R.layout.titles_top_map, null);
      headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            getResources().getDimensionPixelSize(R.dimen.titles_list_header_height)));
      // Runs on every layout so the map camera follows the header's size, and stops only once the
      // action bar is visible, the point where the layout is final after the initializer screen.
      headerView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
               @Override
               public void onGlobalLayout() {
                  cameraUpdate =
                        UiHelper.adjustMap(headerView,
                              (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                                    R.id.bg_map_fragment), findViewById(R.id.bg_map_marker), context);
                  if (getSupportActionBar().isShowing()) {
                     removeListener();
                  }

               }

               private void removeListener() {
                  // The listener-removal method was renamed at Jelly Bean, so the older name is
                  // used on earlier versions.
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                     headerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                  } else {
                     headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                  }
               }
            });

      // Same layout as the header, sized with the footer height, so it adds space after the last
      // row.
      final ViewGroup footerView =
            (ViewGroup) getLayoutInflater().inflate(R.layout.titles_top_map, null);
      footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
            getResources().getDimensionPixelSize(R.dimen.titles_list_footer_height)));

      listView = (ListView) findViewById(R.id.titles_list);
      emptyView = (TextView) findViewById(R.id.titlesEmptyView);

      listView.setEmptyView(emptyView);
      listView.setOnItemClickListener(itemClickListener);
      // The header and footer are added as not selectable, so tapping them triggers no thread
      // click.
      listView.addHeaderView(headerView, null, false);
      listView.addFooterView(footerView, null, false);
      listView.setAdapter(cursorAdapter);

      // Disabled transcript mode keeps the list from scrolling itself to the bottom when the data
      // changes.
      listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
   }

   private void setupNavigationDrawer() {

      // Logout and invite-friends are fixed views outside the drawer list, so their rows are
      // filled directly with ad hoc NavDrawerItem values.
      View drawerLogoutItem = findViewById(R.id.drawer_logout_item);

      populateDrawerRow(drawerLogoutItem, context, new NavDrawerItem(R.string.logout,
            R.drawable.donut_nav_drawer_logout_icon));
      drawerLogoutItem.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Logging out happens only on the positive button; the dialog's negative button just
            // logs that the user stayed.
            new AlertDialog.Builder(context).setTitle(R.string.logout_alert_title)
                  .setMessage(R.string.logout_alert_message)
                  .setPositiveButton(R.string.logout_alert_positive,
                        new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                              LocalyticsConfig.logoutBye(context);
                              SettingsActivity.shutdown(activity);
                           }
                        })
                  .setNegativeButton(R.string.logout_alert_negative,
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                              LocalyticsConfig.logoutStay(context);
                           }
                        }).show();
            LocalyticsConfig.navDrawerOptionSelected(context, getString(R.string.logout));
         }
      });

      View inviteFriendsItem = findViewById(R.id.drawer_invite_friends_item);
      populateDrawerRow(inviteFriendsItem, context, new NavDrawerItem(R.string.inviteFriends,
            R.drawable.donut_nav_drawer_invite_friend_icon));
      inviteFriendsItem.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // mDrawerLayout is assigned further down this method, which is fine because it is read
            // only when the click happens.
            mDrawerLayout.closeDrawer(navDrawer);
            inviteFriends();
            LocalyticsConfig.navDrawerOptionSelected(context, getString(R.string.inviteFriends));
         }
      });

      mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
      navDrawer = findViewById(R.id.left_drawer);
      drawerThreadItems = (ListView) findViewById(R.id.drawer_thread_items);

      mDrawerLayout.setDrawerShadow(R.drawable.donut_drawer_shadow, Gravity.START);

      ListAdapter listAdapter =
            new ArrayAdapter<NavDrawerItem>(this, R.layout.drawer_list_item, navDrawerItems) {
               @Override
               public View getView(int position, View convertView, ViewGroup parent) {
                  // Reuses convertView when given and always rebinds it from navDrawerItems, whose
                  // index equals the adapter position here because the header is handled by the
                  // list.
                  View view = convertView;
                  if (view == null) {
                     view = getLayoutInflater().inflate(R.layout.drawer_list_item, parent, false);
                  }
                  populateDrawerRow(view, context, navDrawerItems[position]);
                  return view;
               }
            };

      // The header takes list position 0, so drawer click positions run 1 to 5 for the five
      // entries, and selectItem handles the offset.
      navDrawerHeaderView = getLayoutInflater().inflate(R.layout.drawer_header_view, null);
      drawerThreadItems.addHeaderView(navDrawerHeaderView);
      drawerThreadItems.setAdapter(listAdapter);
      drawerThreadItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
         }
      });

      // The same string is passed for both open and close descriptions.
      mDrawerToggle =
            new ActionBarDrawerToggle(this, mDrawerLayout, R.string.nav_drawer_open_title,
                  R.string.nav_drawer_open_title);
      // Installing this listener replaces the toggle as the drawer's listener, so each event is
      // forwarded to the toggle by hand to keep the home indicator in step.
      mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
         @Override
         public void onDrawerStateChanged(int newState) {
            mDrawerToggle.onDrawerStateChanged(newState);
         }

         @Override
         public void onDrawerSlide(View drawerView, float slideOffset) {
            // Any drawer movement collapses an open search view first.
            closeSearchView();
            mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
         }

         @Override
         public void onDrawerOpened(View drawerView) {
            mDrawerToggle.onDrawerOpened(drawerView);
            getSupportActionBar().setTitle(R.string.nav_drawer_open_title);
            LocalyticsConfig.navDrawerOpen(context);
         }

         @Override
         public void onDrawerClosed(View drawerView) {
            mDrawerToggle.onDrawerClosed(drawerView);
            // Restores the current section title when the drawer closes; before any section is
            // chosen the drawer title stays.
            if (previousActionBarTitleId != -1) {
               getSupportActionBar().setTitle(previousActionBarTitleId);
            }
         }
      });
   }

   private boolean closeSearchView() {
      // Returns true only when it collapsed an expanded search view, so onBackPressed can treat
      // the back press as handled.
      if ((searchView != null) && !searchView.isIconified()) {
         searchView.setIconified(true);
         searchView.setIconified(true);
         return true;
      }
      return false;
   }

   /**
    * Static so it can fill both the list rows and the fixed logout and invite rows; it loads the
    * icon with Picasso and sets the label from its string resource.
    */
   private static void populateDrawerRow(View view, Context context, NavDrawerItem navDrawerItem) {
      Picasso picasso = Providers.getPicasso(context);
      picasso.load(navDrawerItem.iconResId).into(
            (ImageView) view.findViewById(R.id.drawer_label_icon));
      ((TextView) view.findViewById(R.id.drawer_label)).setText(context.getResources().getString(
            navDrawerItem.textResId));
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt(navigationDrawerPreviousPositionString, navigationDrawerPreviousPosition);
   }

   /**
    * Fires on changes under the location URI; it shows the new address, starts the content-update
    * spinner and waits for the sync observer or the timeout to end it.
    */
   private final ContentObserver locationObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
         displayAddress();

         UiHelper.animateMap((SupportMapFragment) getSupportFragmentManager().findFragmentById(
                     R.id.bg_map_fragment), context, cameraUpdate);
      }
   };

   private void displayAddress() {
      // While an InitializerFragment is among the attached fragments, location changes are ignored
      // entirely, including the timeout.
      List<Fragment> fragments = getSupportFragmentManager().getFragments();
      if (fragments != null) {
         for (Fragment fragment : fragments) {
            if (fragment instanceof InitializerFragment) {
               return;
            }
         }
      }

      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            String address = DonutLocationManager.getLocation(context).getAddress();
            if (address != null) {
               UiHelper.displayShortToast(address, context);
            }

            // Clears any earlier update first, without a toast, then starts a new one and listens
            // on the sync URI of the new location id so the next sync ends it.
            dismissContentUpdateProgress(false);
            contentUpdateProgress = true;
            setupRefreshView();
            String locationId = DonutLocationManager.getLocation(context).getId();
            getContentResolver().registerContentObserver(
                  InMemorySyncStateManager.createUri(locationId), true, syncObserver);
         }
      });

      // Cancelling the older task means only the latest location change can time out; each
      // schedule uses a new Timer, whose thread runs the task, hence the switch back to the UI
      // thread.
      if (locationUpdateTimeOutTask != null) {
         locationUpdateTimeOutTask.cancel();
      }
      locationUpdateTimeOutTask = new TimerTask() {
         @Override
         public void run() {
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  dismissContentUpdateProgress(true);
               }
            });
         }
      };
      new Timer().schedule(locationUpdateTimeOutTask, LOCATION_UPDATE_TIMEOUT_MILLIS);
   }

   private void dismissContentUpdateProgress(boolean showMessage) {
      // Does nothing unless an update is in progress, so whichever comes first of sync or timeout
      // ends it and the later one is a no-op. For example, a sync 5 s after the change clears the
      // flag, and the 30 s timeout then shows no toast.
      if (contentUpdateProgress) {
         contentUpdateProgress = false;
         setupRefreshView();

         if (showMessage) {
            UiHelper.displayShortToast("Couldn't get update from server", context);
         }
      }
   }

   private void dismissLocationGettingProgress() {
      if (locationGettingProgress) {
         locationGettingProgress = false;
         setupRefreshView();
      }
   }

   /**
    * Any change under the current location's sync URI counts as the update having arrived.
    */
   private final ContentObserver syncObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               dismissContentUpdateProgress(false);
            }
         });
      }
   };

   private final ContentObserver locationPollingObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               // Clears the flag and sets it again only if polling has started, so the spinner
               // follows the subscriber's current state on every change.
               boolean isPollingStarted =
                     Providers.getLocationPollingManager(context).getSubscriber().isStarted();
               dismissLocationGettingProgress();
               if (isPollingStarted) {
                  locationGettingProgress = true;
                  setupRefreshView();
               }
            }
         });
      }
   };

   private final ContentObserver notificationObserver = new ContentObserver(new Handler()) {
      @Override
      public void onChange(boolean selfChange) {
         runOnUiThread(new Runnable() {
            @Override
            public void run() {
               recreateNotificationImage();
            }
         });
      }
   };

   private void selectItem(int position) {
      // Position 0 is the drawer header: it re-checks the current entry and logs a header click
      // without changing section or closing the drawer.
      if (position == 0) {
         drawerThreadItems.setItemChecked(navigationDrawerPreviousPosition, true);
         LocalyticsConfig.navDrawerOptionSelected(context, "header");
      } else {
         mDrawerLayout.closeDrawer(navDrawer);
         drawerThreadItems.setItemChecked(position, true);

         // Choosing the current section again only closes the drawer. Otherwise, for example,
         // position 2 loads the "location" filter with the Nearby title taken from
         // navDrawerItems[1].
         if (navigationDrawerPreviousPosition != position) {
            navigationDrawerPreviousPosition = position;
            switch (position) {
               case 1:
                  showFeed(FILTER_TYPE_NONE, position);
                  break;
               case 2:
                  showFeed("location", position);
                  break;
               case 3:
                  showFeed("owner", position);
                  break;
               case 4:
                  showFeed("favorite", position);
                  break;
               case 5:
                  showFeed(FILTER_TYPE_POLLS, position);
                  break;
               default:
                  throw new IllegalArgumentException("Unknown position: " + position);
            }
         }
      }
   }

   /**
    * filterType is stored before the loader restarts so cursor(), which switches on it, builds the
    * query for the new section.
    */
   private void showFeed(String filterType, int position) {
      this.filterType = filterType;
      // Drawer positions start at 1 because of the header, while the array starts at 0, hence
      // position - 1.
      previousActionBarTitleId = navDrawerItems[position - 1].textResId;
      LocalyticsConfig.navDrawerOptionSelected(context, getString(previousActionBarTitleId));
      getSupportActionBar().setTitle(previousActionBarTitleId);
      getSupportLoaderManager().restartLoader(LOADER_ID, null, activity);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean result;
      // The drawer toggle gets the first chance, so the home button opens and closes the drawer
      // before any menu id is checked.
      if (mDrawerToggle.onOptionsItemSelected(item)) {
         result = true;
      } else {
         switch (item.getItemId()) {
            case R.id.pick_location:
               Intent intent = new Intent(this, CustomLocationActivity.class);
               startActivity(intent);
               result = true;
               break;
            case R.id.invite_friends:
               inviteFriends();
               LocalyticsConfigDeckView.deckScreenInviteFriendsClick(context);
               result = true;
               break;
            case R.id.notifications:
               startActivity(new Intent(this, NotificationActivity.class));
               LocalyticsConfigDeckView.deckScreenNotificationClick(context);
               if (notificationIconShowcaseView != null) {
                  notificationIconShowcaseView.hide();
               }
               result = true;
               break;
            default:
               result = super.onOptionsItemSelected(item);
         }
      }
      return result;
   }

   private void inviteFriends() {
      WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(context);

      builder.setTitle(getString(R.string.inviteFriendsTitle));
      builder.setMessage(getString(R.string.inviteFriendsMessage));

      // A null error means the requests dialog completed and counts as success; a cancellation is
      // not shown or reported as an error, and every non-null error, cancelled or not, also logs
      // the cancel event.
      builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
         @Override
         public void onComplete(Bundle values, FacebookException error) {
            if (error == null) {
               UiHelper.displayShortToast(R.string.inviteFriendsSuccess, context);
               LocalyticsConfigDeckView.deckScreenInviteFriendsSuccess(context);
            } else {
               if (!(error instanceof FacebookOperationCanceledException)) {
                  UiHelper.displayLongToast(R.string.inviteFriendsError, context);
                  Crashlytics.logException(new RuntimeException(error.toString(), error));
                  LocalyticsConfigDeckView.deckScreenInviteFriendsError(context);
               }
               LocalyticsConfigDeckView.deckScreenInviteFriendsCancel(context);
            }
         }
      });

      builder.build().show();
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // Run after the activity's state is restored so the toggle indicator matches whether the
      // drawer is open.
      mDrawerToggle.syncState();
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      mDrawerToggle.onConfigurationChanged(newConfig);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.titles_menu, menu);

      notificationsMenuItem = menu.findItem(R.id.notifications);

      // The menu can be created more than once, so the old action view's animation is stopped
      // before the reference is replaced.
      if (refreshView != null) {
         refreshView.clearAnimation();
      }

      refreshMenuItem = menu.findItem(R.id.refresh);
      refreshView = MenuItemCompat.getActionView(refreshMenuItem);

      MenuItem searchMenuItem = menu.findItem(R.id.search_thread);
      searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
      SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      searchView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            LocalyticsConfigDeckView.deckScreenSearchClick(context);
         }
      });
      // Closing the search reloads the unfiltered list for the current section.
      searchView.setOnCloseListener(new SearchView.OnCloseListener() {
         @Override
         public boolean onClose() {
            getSupportLoaderManager().restartLoader(LOADER_ID, null, activity);
            return false;
         }
      });
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
         @Override
         public boolean onQueryTextSubmit(String query) {
            UiHelper.hideKeyboardAfterInput(activity);
            return true;
         }

         @Override
         public boolean onQueryTextChange(String newText) {
            // Only text changes while the search view has focus are acted on. Blank text reloads
            // the section through the loader, and any other text goes through the adapter filter
            // to the manager's filter query.
            if (searchView.hasFocus()) {
               if (newText.trim().isEmpty()) {
                  getSupportLoaderManager().restartLoader(LOADER_ID, null, activity);
               } else {
                  cursorAdapter.getFilter().filter(newText);
               }
            }
            return true;
         }
      });

      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Refreshes the spinner and notification icon each time the menu is prepared, since progress
      // and counts may have changed while the menu was built.
      setupRefreshView();
      recreateNotificationImage();
      return super.onPrepareOptionsMenu(menu);
   }

   private void setupRefreshView() {
      // Does nothing until the menu has created the refresh item and its action view; otherwise it
      // restarts the animation and hides the item when neither progress flag is set.
      if ((refreshView != null) && (refreshMenuItem != null)) {
         refreshView.clearAnimation();

         if (contentUpdateProgress || locationGettingProgress) {
            refreshView.startAnimation(rotationAnimation);
            refreshMenuItem.setVisible(true);
         } else {
            refreshMenuItem.setVisible(false);
         }
      }
   }

   @Override
   protected SimpleCursorAdapter cursorAdapter() {
      return cursorAdapter;
   }

   @Override
   protected Cursor cursor() {
      // The main feed and the polls section both start from an unfiltered query and differ only in
      // the last flag passed to ReorderCursor. "location", "owner" and "favorite" are passed to
      // getAllThreads as they are.
      switch (filterType) {
         case FILTER_TYPE_NONE:
            return FeedOrderedCursorHelper.ReorderCursor(subscribedThreadManager.filter(""),
                  context, ObservedUrls.ALL_THREADS, false);
         case FILTER_TYPE_POLLS:
            return FeedOrderedCursorHelper.ReorderCursor(subscribedThreadManager.filter(""),
                  context, ObservedUrls.ALL_THREADS, true);
         default:
            return FeedOrderedCursorHelper.ReorderCursor(
                  subscribedThreadManager.getAllThreads(filterType), context,
                  ObservedUrls.ALL_THREADS, false);
      }
   }

   @Override
   protected AbsListView listView() {
      return listView;
   }

   @Override
   protected TextView emptyView() {
      return emptyView;
   }

   @Override
   protected int emptyViewText() {
      return R.string.no_threads_message;
   }

   @Override
   protected boolean shouldSetScrollToNormal() {
      return false;
   }

   @Override
   protected void onStart() {
      super.onStart();

      // The sync observer is not registered here; displayAddress adds it once a location id is
      // known.
      getContentResolver().registerContentObserver(DonutLocationManager.URI, true, locationObserver);
      getContentResolver().registerContentObserver(SqliteNotificationManager.createUri(), true,
            notificationObserver);

      // cameraUpdate may still be null if the header has not been laid out yet.
      UiHelper.animateMap((SupportMapFragment) getSupportFragmentManager().findFragmentById(
            R.id.bg_map_fragment), context, cameraUpdate);
      recreateNotificationImage();
      // The drawer header is refreshed on each start so it reflects the current auth provider.
      if (navDrawerHeaderView != null) {
         UiHelper.populateDrawerHeader(navDrawerHeaderView, context,
               DonutAuthManager.getAuthProvider(context));
      }

      getContentResolver().registerContentObserver(DonutCommonActiveLocationSubscriber.URI, true,
            locationPollingObserver);

      showcaseComposeButton();
   }

   @Override
   protected void onStop() {
      // All four observers are removed, including the sync observer registered in displayAddress.
      // Both spinners are cleared without a toast, and the pending timeout is cancelled so it
      // cannot fire while stopped.
      getContentResolver().unregisterContentObserver(locationObserver);
      getContentResolver().unregisterContentObserver(syncObserver);
      getContentResolver().unregisterContentObserver(notificationObserver);
      getContentResolver().unregisterContentObserver(locationPollingObserver);

      dismissLocationGettingProgress();
      dismissContentUpdateProgress(false);

      if (locationUpdateTimeOutTask != null) {
         locationUpdateTimeOutTask.cancel();
      }
      super.onStop();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      // ListView.getCount includes the header and footer, so a list with 5 threads logs 7; -1 is
      // logged when no list exists.
      int listSize = -1;
      if (listView != null) {
         listSize = listView.getCount();
      }

      LocalyticsConfigDeckView.deckScreenOpen(context, listSize);
   }

   @Override
   public void onBackPressed() {
      // Back closes the drawer first, then an expanded search, then returns to the main feed from
      // any other section, and only on the main feed leaves the activity.
      if (mDrawerLayout.isDrawerOpen(navDrawer)) {
         mDrawerLayout.closeDrawer(navDrawer);
      } else if (!closeSearchView()) {
         if (navigationDrawerPreviousPosition != 1) {
            // if not on myFeed, then return to it
            selectItem(1);
         } else { // at myFeed
            super.onBackPressed();
         }
      }
   }

   /**
    * Static so it can fill rows for other callers; showIcon chooses between the thread icon and
    * the sender's avatar cropped to a circle. The send_status and timestamp views are looked up
    * with null checks, so row layouts without them still work.
    */
   static void populateTitlesRow(View view, ThreadDao threadDao, ReplyMappingDao replyMappingDao,
         PollResponseDao pollResponseDao, OpenedThreadDao openedThreadDao, boolean favorite,
         boolean showIcon, Context context) {
      Picasso picasso = Providers.getPicasso(context);
      if (showIcon) {
         // A thread without an icon URL still gets a Picasso load of the placeholder, so a
         // recycled row does not keep an earlier thread's image.
         if (threadDao.getIconUrl() != null) {
            picasso.load(Uri.parse(threadDao.getIconUrl()))
                  .placeholder(R.drawable.donut_image_icon_placeholder)
                  .error(R.drawable.donut_image_icon_placeholder)
                  .into((ImageView) view.findViewById(R.id.profile_image));
         } else {
            picasso.load(R.drawable.donut_image_icon_placeholder)
                  .placeholder(R.drawable.donut_image_icon_placeholder)
                  .error(R.drawable.donut_image_icon_placeholder)
                  .into((ImageView) view.findViewById(R.id.profile_image));
         }
      } else {
         picasso.load(Uri.parse(UserInfoManager.getImageUrl(threadDao.getFromUser())))
               .transform(new CircularImageTransformation(context))
               .placeholder(R.drawable.donut_image_user_placeholder)
               .error(R.drawable.donut_image_user_placeholder)
               .into((ImageView) view.findViewById(R.id.profile_image));
      }

      // The reply icon is on whenever a reply mapping row exists for the thread.
      if (replyMappingDao == null) {
         picasso.load(R.drawable.donut_reply_status_off).into(
               (ImageView) view.findViewById(R.id.replyStatusToggle));
      } else {
         picasso.load(R.drawable.donut_reply_status_on).into(
               (ImageView) view.findViewById(R.id.replyStatusToggle));
      }

      if (favorite) {
         // Both favorite icons are resized to 100 by 100 pixels so the on and off states take the
         // same space.
         picasso.load(R.drawable.donut_favorite_status_on).resize(100, 100).into(
               (ImageView) view.findViewById(R.id.favorite_count_image));
      } else {
         picasso.load(R.drawable.donut_favorite_status_off).resize(100, 100).into(
               (ImageView) view.findViewById(R.id.favorite_count_image));
      }

      // Without a poll response the off icon is drawn rotated 180 degrees.
      if (pollResponseDao == null) {
         picasso.load(R.drawable.donut_poll_status_off).rotate(180).into(
               (ImageView) view.findViewById(R.id.poll_status));
      } else {
         picasso.load(R.drawable.donut_poll_status_on).into(
               (ImageView) view.findViewById(R.id.poll_status));
      }

      // Poll threads show the poll icon and count and hide the reply icon and count; other threads
      // get the reverse, so exactly one pair is visible in each row.
      if (threadDao.isPoll()) {
         view.findViewById(R.id.poll_status).setVisibility(View.VISIBLE);
         view.findViewById(R.id.poll_count).setVisibility(View.VISIBLE);
         view.findViewById(R.id.replyStatusToggle).setVisibility(View.GONE);
         view.findViewById(R.id.reply_count).setVisibility(View.GONE);
      } else {
         view.findViewById(R.id.poll_status).setVisibility(View.GONE);
         view.findViewById(R.id.poll_count).setVisibility(View.GONE);
         view.findViewById(R.id.replyStatusToggle).setVisibility(View.VISIBLE);
         view.findViewById(R.id.reply_count).setVisibility(View.VISIBLE);
      }

      TextView textView = (TextView) view.findViewById(R.id.thread_start_text);
      textView.setText(threadDao.getMsgText());
      // Bold only when an opened-thread record exists and asks for it; otherwise the typeface is
      // reset to normal, as recycled views may still be bold.
      if ((openedThreadDao != null) && openedThreadDao.isShouldBold()) {
         textView.setTypeface(null, Typeface.BOLD);
      } else {
         textView.setTypeface(null, Typeface.NORMAL);
      }

      View sendStatus = view.findViewById(R.id.send_status);
      if (sendStatus != null) {
         // The sending indicator shows only while the thread's send status is sending.
         UiHelper.setVisibility(sendStatus, threadDao.getSendStatus() == SendStatus.sending);
      }

      ((TextView) view.findViewById(R.id.reply_count)).setText(String.valueOf(threadDao
            .getReplyCount()));
      ((TextView) view.findViewById(R.id.poll_count)).setText(String
            .valueOf(threadDao.getPollCount()));
      ((TextView) view.findViewById(R.id.favorite_count)).setText(String.valueOf(threadDao
            .getFavoriteCount()));

      View timestampView = view.findViewById(R.id.timestamp);
      if (timestampView != null) {
         CharSequence timeString = UiHelper.getTimeString(threadDao.getCreatedOn());
         ((TextView) timestampView).setText(timeString);
      }
   }
}
