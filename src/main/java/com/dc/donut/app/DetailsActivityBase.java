/*
 * Shows one thread's details and keeps the screen in step with local data. onCreate reads the
 * thread id from the launching intent, and setupTitlesRow loads the per-thread records: thread,
 * reply mapping, poll response, vote status and mute mapping. Subclasses build their views on top
 * through getLayout and setupUiElements. While the activity is started, a content observer on the
 * thread's URI reruns the header setup, the subclass setup and the mute menu refresh. Favorite,
 * mute and flag actions go out through the out-message processor and are tracked with Localytics
 * events. An unfavorite stays pending in unfavoriteThread until onDestroy.
 */
package com.dc.donut.app;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.data.thread.SqliteSubscribedThreadManager;
import com.dc.donut.app.global.LocalyticsConfig;
import com.dc.donut.app.location.DistanceBucketingHandler;
import com.dc.donut.app.notifs.NotificationActivity;
import com.dc.donut.client.inmessage.db.MuteMappingDao;
import com.dc.donut.client.inmessage.db.MuteMappingManager;
import com.dc.donut.client.inmessage.db.OpenedThreadDao;
import com.dc.donut.client.inmessage.db.OpenedThreadManager;
import com.dc.donut.client.inmessage.db.PollResponseDao;
import com.dc.donut.client.inmessage.db.PollResponseManager;
import com.dc.donut.client.inmessage.db.ReplyMappingDao;
import com.dc.donut.client.inmessage.db.ReplyMappingManager;
import com.dc.donut.client.inmessage.db.SubscribedThreadManager;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.client.inmessage.db.ThreadVoteStatusDao;
import com.dc.donut.client.inmessage.db.ThreadVoteStatusManager;
import com.dc.donut.client.outmessage.IOutMessageProcessor;
import com.dc.donut.model.Location;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * Abstract class for Donut details activity.
 *  
 */
public abstract class DetailsActivityBase extends DonutBaseListActivity {

	private static final String TAG = DetailsActivityBase.class.getSimpleName();
	protected Context context;
	protected String threadId;
	protected ThreadDao threadDao;
	protected SubscribedThreadManager subscribedThreadManager;
	protected PollResponseManager pollResponseManager;
	private ReplyMappingManager replyMappingManager;
	private MuteMappingManager muteMappingManager;
	private IOutMessageProcessor outMessageProcessor;
	private OpenedThreadManager openedThreadManager;
	private ThreadVoteStatusManager threadVoteStatusManager;
	/**
	 * Null until onCreateOptionsMenu runs, so updateMuteMenuItem checks it before each use.
	 */
	protected MenuItem muteMenuItem;

	private ReplyMappingDao replyMappingDao;
	private MuteMappingDao muteMappingDao;
	/**
	 * Id of a thread unfavorited from this screen, or null. While it is set, isFavorite returns
	 * false, and onDestroy sends unfavoriteEnd for it.
	 */
	private String unfavoriteThread;
	/**
	 * Mute state used by the menu action. updateMuteMenuItem resets it from muteMappingDao, and
	 * each mute click flips it.
	 */
	private boolean threadMuted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
		context = this;
		Bundle extras = getIntent().getExtras();
		// threadId keys every manager lookup below and the observer URI registered in onStart.
		threadId = extras.getString(DetailsActivityInvoker.THREAD_ID_EXTRA);
		subscribedThreadManager = Providers.getSubscribedThreadManager(getApplicationContext());
		threadVoteStatusManager = Providers.getThreadVoteStatusManager(getApplicationContext());
		replyMappingManager = Providers.getReplyMappingManager(getApplicationContext());
		muteMappingManager = Providers.getMuteMappingManager(getApplicationContext());
		outMessageProcessor = Providers.getOutMessageProcessor(context);
		openedThreadManager = Providers.getOpenedThreadManager(context);
		pollResponseManager = Providers.getPollResponseManager(context);
		// Loads threadDao. If the thread is missing, it calls finish and threadDao stays null;
		// finish does not stop the rest of onCreate, so later code checks for null.
		setupTitlesRow();
		ReplyMappingDao replyMappingDao = replyMappingManager.get(threadId);
		if (threadDao != null) {
			// Reports whether a reply mapping exists and which screen opened the details, taken
			// from the CALL_SOURCE extra or an empty string.
			LocalyticsConfig.detailsOpen(context, threadDao, replyMappingDao != null, fromScreen());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.bg_map_fragment_details);
		// Centers the background map on the thread's location when one is known; otherwise the map
		// gets its default setup.
		if (threadDao != null && threadDao.getLocation() != null) {
			Location loc = threadDao.getLocation();
			LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
			UiHelper.adjustMap(mapFragment, context, latLng);
		} else {
			UiHelper.adjustMap(mapFragment, context);
		}
	}

	/**
	 * Registered in onStart and removed in onStop. On any change under the thread URI it reloads
	 * the header, then redraws the subclass views with onCreation false, but only if the thread
	 * still exists.
	 */
	private final ContentObserver threadHeadObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			setupTitlesRow();
			if (threadDao != null) {
				setupUiElements(false);
			}
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					updateMuteMenuItem();
				}
			});
		}

	};

	/**
	 * Subclasses fill their own views here; refreshes from the observer pass false.
	 */
	protected abstract void setupUiElements(boolean onCreation);

	/**
	 * Layout set as the content view in onCreate. It must contain the title row, the favorite
	 * toggle and the map fragment ids that this class looks up.
	 */
	protected abstract int getLayout();

	/**
	 * Refetches the thread and its companion records on every call, so the same method serves both
	 * first setup and observer refreshes.
	 */
	private void setupTitlesRow() {
		threadDao = subscribedThreadManager.get(threadId);
		if (threadDao == null) {
			UiHelper.displayShortToast(R.string.thread_missing_msg, context);
			Crashlytics.log("Missing thread: " + threadId);
			finish();
		} else {
			View titleRow = findViewById(R.id.titles_row_in_details_screen_id);
			replyMappingDao = replyMappingManager.get(threadId);
			PollResponseDao pollResponseDao = pollResponseManager.get(threadId);
			TitlesActivity.populateTitlesRow(titleRow, threadDao, replyMappingDao, pollResponseDao, null, isFavorite(), false, context);
			((TextView) titleRow.findViewById(R.id.from_user_name)).setText(threadDao.getFromUser().getUserName());
			((TextView) titleRow.findViewById(R.id.thread_start_text)).setMovementMethod(new ScrollingMovementMethod());
			// The title is the bucketed distance text for the thread's location, and the subtitle
			// is its relative creation time.
			getSupportActionBar().setTitle(DistanceBucketingHandler.getDisplayText(context, threadDao.getLocation(), true));
			CharSequence timeAgoString = UiHelper.getTimeString(threadDao.getCreatedOn());
			getSupportActionBar().setSubtitle(timeAgoString);
			ThreadVoteStatusDao voteStatusDao = threadVoteStatusManager.get(threadId);

			// Cached for updateMuteMenuItem, which sets the mute icon and threadMuted from whether
			// this mapping exists.
			muteMappingDao = muteMappingManager.get(threadId);
			enableButtons(threadDao, voteStatusDao);
		}
	}

	protected boolean isFavorite() {
		// A pending unfavorite overrides the stored record. For example, after the toggle is
		// unchecked, unfavoriteThread is set and this returns false whatever the record contains.
		return threadDao.contains("favorite") && unfavoriteThread == null;
	}

	private boolean isOwner() {
		return threadDao.contains("owner");
	}

	/**
	 * Rebinds the favorite toggle on each setupTitlesRow call; the listener uses the threadDao
	 * captured at that call.
	 */
	private void enableButtons(final ThreadDao threadDao, ThreadVoteStatusDao voteStatusDao) {
		final ToggleButton favoriteToggleButton = (ToggleButton) findViewById(R.id.favoriteToggleButton);
		favoriteToggleButton.setChecked(isFavorite());
		favoriteToggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isChecked already shows the new state. Checking favorites the thread at once and
				// clears any pending unfavorite. Unchecking only begins an unfavorite, which
				// onDestroy completes.
				if (favoriteToggleButton.isChecked()) {
					unfavoriteThread = null;
					outMessageProcessor.favorite(threadDao.getThreadId(), null);
					LocalyticsConfig.detailsFavorite(context, threadDao);
				} else {
					unfavoriteThread = threadDao.getThreadId();
					outMessageProcessor.unfavoriteBegin(threadId);
					LocalyticsConfig.detailsUnfavorite(context, threadDao);
				}
				// Favorite state decides whether the mute item is shown, so the item is refreshed
				// after each toggle.
				updateMuteMenuItem();
				favoriteClicked();
			}
		});
	}

	/**
	 * Hook for subclasses, called after each favorite toggle; it is empty by default.
	 */
	protected void favoriteClicked() {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.details_menu, menu);
		muteMenuItem = menu.findItem(R.id.mute_thread);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		updateMuteMenuItem();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Mute is offered only to favoriters or the thread owner; otherwise the item is hidden and
	 * disabled. Nothing happens until both the thread and the menu item exist.
	 */
	private void updateMuteMenuItem() {
		if (threadDao != null) {
			threadMuted = muteMappingDao != null;
			if (muteMenuItem != null) {
				if (isFavorite() || isOwner()) {
					muteMenuItem.setVisible(true);
					muteMenuItem.setEnabled(true);
					muteMenuItemShown();
					if (muteMappingDao == null) {
						muteMenuItem.setIcon(R.drawable.donut_mute_button_off);
						muteMenuItem.setTitle(R.string.mute_item_message);
					} else {
						muteMenuItem.setIcon(R.drawable.donut_mute_button_on);
						muteMenuItem.setTitle(R.string.unmute_item_message);
					}
				} else {
					muteMenuItem.setVisible(false);
					muteMenuItem.setEnabled(false);
				}
			}
		}
	}

	protected void muteMenuItemShown() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.flag_thread:
			LocalyticsConfig.detailsFlagMenuOpen(context);
			displayFlagMenu(false, null);
			break;
		case R.id.mute_thread:
			// threadMuted is flipped at once, without waiting for the mute mapping to change. The
			// next updateMuteMenuItem call resets it from muteMappingDao.
			if (!threadMuted) {
				outMessageProcessor.muteThread(threadId);
				UiHelper.displayShortToast(R.string.mute_button_muted_msg, context);
				LocalyticsConfig.detailsMute(context, fromScreen());
			} else {
				outMessageProcessor.unmuteThread(threadId);
				UiHelper.displayShortToast(R.string.mute_button_unmuted_msg, context);
				LocalyticsConfig.detailsUnmute(context);
			}
			threadMuted = !threadMuted;
			muteClicked();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	protected void muteClicked() {

	}

	/**
	 * The chosen label text itself is sent as the flag reason. It applies to the thread, or, when
	 * flagReply is true, to reply replyId.
	 */
	protected void displayFlagMenu(final boolean flagReply, final String replyId) {
		final String[] flagMenuItems = { "Spam", "Inappropriate", "Not interesting" };
		ListAdapter adapter = new ArrayAdapter<String>(this, R.layout.flag_menu_item, flagMenuItems) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Inflates a row only when no recycled view is passed in.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.flag_menu_item, parent, false);
				}
				((TextView) convertView.findViewById(R.id.flag_menu_item_label)).setText(flagMenuItems[position]);
				return convertView;
			}

		};
		AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (flagReply) {
					outMessageProcessor.flagReply(threadId, replyId, flagMenuItems[position]);
				} else {
					outMessageProcessor.flagThread(threadId, flagMenuItems[position]);
				}
				LocalyticsConfig.detailsFlagged(context, flagMenuItems[position]);
				UiHelper.displayShortToast(R.string.flag_item_thank_you_message, context);
			}

		};
		UiHelper.displayListMenu(context, getLayoutInflater(), clickListener, adapter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This registration is paired with the unregister in onStop. The thread is also marked as
		// the open one, and its notifications are marked read.
		getContentResolver().registerContentObserver(SqliteSubscribedThreadManager.createUri(threadId), true, threadHeadObserver);
		DetailsActivityInvoker.CURRENT_OPEN_THREAD_ID = threadId;
		Providers.getNotificationProvider(context).markReadForThread(threadId);
	}

	@Override
	protected void onStop() {
		if (threadId != null) {
			// Clears the open-thread marker only if it still names this thread, because another
			// details screen's onStart may have replaced it.
			if (threadId.equals(DetailsActivityInvoker.CURRENT_OPEN_THREAD_ID)) {
				DetailsActivityInvoker.CURRENT_OPEN_THREAD_ID = null;
			}
			Providers.getNotificationProvider(context).markReadForThread(threadId);
		}
		if (threadHeadObserver != null) {
			getContentResolver().unregisterContentObserver(threadHeadObserver);
		}
		if (threadDao != null) {
			openedThreadManager.add(OpenedThreadDao.create(threadId, false));
		}
		super.onStop();
	}

	@Override
	public Intent getParentActivityIntent() {
		// Up navigation returns to the notifications screen when that screen launched this one.
		// The check compares against the simple class name that DetailsActivityInvoker stores in
		// CALL_SOURCE.
		return fromNotifScreen() ? new Intent(this, NotificationActivity.class) : super.getParentActivityIntent();
	}

	private boolean fromNotifScreen() {
		if (getIntent().hasExtra(DetailsActivityInvoker.CALL_SOURCE)) {
			String source = getIntent().getExtras().getString(DetailsActivityInvoker.CALL_SOURCE);
			return (source.equals(NotificationActivity.class.getSimpleName()));
		}
		return false;
	}

	private String fromScreen() {
		if (getIntent().hasExtra(DetailsActivityInvoker.CALL_SOURCE)) {
			return getIntent().getExtras().getString(DetailsActivityInvoker.CALL_SOURCE);
		}
		return "";
	}

	@Override
	protected void onDestroy() {
		// An unfavorite begun from the toggle is completed only here. Re-checking the toggle
		// before leaving clears unfavoriteThread and so cancels it.
		if (unfavoriteThread != null) {
			outMessageProcessor.unfavoriteEnd(unfavoriteThread);
		}
		super.onDestroy();
	}
}
