/*
 * Lists notifications from the notification provider, one row per record, with sender image,
 * styled text, read state and time. onCreate builds the adapter, may forward straight to a thread,
 * then starts the loader. The overridden hooks hand the base list activity the adapter, cursor,
 * list and empty view. A content observer, registered in onStart and removed in onStop,
 * re-evaluates the options menu when notification data changes. Clicking a row opens its thread
 * and marks that thread's notifications read. Analytics are sent on click, on clear-all and on
 * destroy, with the list count and whether any row was clicked.
 */
package com.dc.donut.app.notifs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.DetailsActivityInvoker;
import com.dc.donut.app.DonutBaseListActivity;
import com.dc.donut.app.ListViewScrollButtonsWrapper;
import com.dc.donut.app.R;
import com.dc.donut.app.UiHelper;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.data.notif.NotificationProvider;
import com.dc.donut.app.data.notif.SqliteNotificationManager;
import com.dc.donut.app.global.LocalyticsConfig;
import com.dc.donut.app.images.CircularImageTransformation;
import com.dc.donut.app.images.UserInfoManager;
import com.dc.donut.client.inmessage.db.NotificationDao;
import com.dc.donut.client.inmessage.db.SubscribedThreadManager;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.Set;

public class NotificationActivity extends DonutBaseListActivity {
	/**
	 * Intent extra key that redirectIfUnique reads; NotifBuilder sets it to true.
	 */
	public static final String CAN_REDIRECT = "CAN_REDIRECT";
	private static final int LOADER_ID = 3;
	private ListView listView;
	private Context context;
	private TextView emptyView;
	private NotificationProvider notificationProvider;
	private SimpleCursorAdapter cursorAdapter;
	private SubscribedThreadManager threadManager;
	/**
	 * Reported with the clear-all and screen-open analytics events.
	 */
	private boolean anyNotifClicked = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_activity);
		context = this;
		notificationProvider = Providers.getNotificationProvider(context);
		threadManager = Providers.getSubscribedThreadManager(context);
		// When global state isn't ready, nothing is set up, so listView stays null and notifCount
		// later reports -1.
		if (!globalStateReady) {
			finish();
		} else {
			setupListAdapter();
			// If all notifications belong to a single thread, the user should be
			// shown that thread directly.
			redirectIfUnique();
			// Loader ID 3, with this activity as the callbacks.
			getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		}
	}

	private void redirectIfUnique() {
		// Redirect needs the extra to be present and true; intents without it always show the
		// list.
		if (getIntent().hasExtra(CAN_REDIRECT)) {
			boolean canRedirect = getIntent().getExtras().getBoolean(CAN_REDIRECT);
			if (canRedirect) {
				Set<String> allThreads = new HashSet<>();
				// Collects distinct thread IDs from getAll(false) and stops at the second one.
				// Example: rows for threads A, A, A leave {A} and redirect; rows A, B return at B.
				try (Cursor cur = notificationProvider.getAll(false);) {
					while (cur.moveToNext()) {
						NotificationDao notificationDao = SqliteNotificationManager.transform(cur);
						allThreads.add(notificationDao.getThreadId());
						// Short-circuit: if more than 1 thread found, return
						if (allThreads.size() > 1) {
							return;
						}
					}
				}
				// No rows leave the set empty and no redirect happens. If the thread lookup
				// returns null, the list is shown instead.
				if (allThreads.size() == 1) {
					ThreadDao thread = threadManager.get(allThreads.iterator().next());
					if (thread != null) {
						DetailsActivityInvoker.invoke(this, thread);
						finish();
					}
				}
			}
		}
	}

	private void setupListAdapter() {
		// No columns are mapped and the cursor starts null; the bindView override does all binding
		// through populateNotificationsRow.
		cursorAdapter = new SimpleCursorAdapter(context, R.layout.notifications_row, null, new String[0], null, 0) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				NotificationDao notificationDao = SqliteNotificationManager.transform(cursor);
				populateNotificationsRow(view, notificationDao, context);
			}
		};

		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				anyNotifClicked = true;
				// getItem returns the adapter's cursor moved to the clicked row, so transform
				// reads that row.
				Cursor cursor = (Cursor) cursorAdapter.getItem(position);
				if (cursor != null) {
					NotificationDao dao = SqliteNotificationManager.transform(cursor);
					ThreadDao thread = threadManager.get(dao.getThreadId());
					DetailsActivityInvoker.invoke(NotificationActivity.this, thread);
					if (thread != null) {						
						LocalyticsConfig.notificationClicked(context, notifCount(), thread);
					} else {
						Crashlytics.log("Missing thread: " + dao.getThreadId());
					}					
					// Marks every notification of the thread read, not only the clicked one.
					notificationProvider.markReadForThread(dao.getThreadId());
				}
			}
		};
		// Prepare the list view.
		listView = (ListView) findViewById(R.id.notifications_list);
		// If there is no data for this list view, show this text view.
		emptyView = (TextView) findViewById(R.id.notifEmptyView);
		ImageButton scrollToTop = (ImageButton) findViewById(R.id.scroll_to_start_button);
		ImageButton scrollToBottom = (ImageButton) findViewById(R.id.scroll_to_end_button);
		// The wrapper receives the list, adapter, empty view and click listener; no reference to
		// it is kept.
		@SuppressWarnings("unused")
		ListViewScrollButtonsWrapper wrapper = new ListViewScrollButtonsWrapper(context, this, listView, scrollToTop,
				scrollToBottom, cursorAdapter, emptyView, itemClickListener, null);
		// setOnClickListener replaces any earlier listener, so these scroll actions are the ones
		// in effect.
		scrollToTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.smoothScrollToPosition(0);
			}
		});
		scrollToBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scrolls toward the position equal to the item count, which is the end of the
				// list.
				listView.smoothScrollToPosition(listView.getAdapter().getCount());
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notification_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The clear item is shown and enabled only if getAll(false) returns at least one row. The
		// observer re-runs this through invalidateOptionsMenu.
		boolean hasUnreadNotifs = unreadNotifs();
		MenuItem clearNotifsMenuItem = menu.findItem(R.id.clear_notifications);
		clearNotifsMenuItem.setVisible(hasUnreadNotifs);
		clearNotifsMenuItem.setEnabled(hasUnreadNotifs);
		return super.onPrepareOptionsMenu(menu);
	}

	private boolean unreadNotifs() {
		try (Cursor cur = notificationProvider.getAll(false)) {
			return cur.getCount() > 0;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		case R.id.clear_notifications:
			notificationProvider.markReadAll();
			// The count is the list's count at the moment of clearing, or -1 if the list was never
			// set up.
			LocalyticsConfig.notificationClearAll(context, notifCount(), anyNotifClicked);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opening this screen removes the pending system notification.
		Providers.getSystemNotificationBuilder(getApplicationContext()).clearNotification();
		// Passing true also delivers changes to URIs beneath the notifications URI.
		getContentResolver().registerContentObserver(SqliteNotificationManager.createUri(), true, notifObserver);
	}

	/**
	 * runOnUiThread ensures invalidateOptionsMenu runs on the main thread whatever thread delivers
	 * onChange.
	 */
	private final ContentObserver notifObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					NotificationActivity.this.invalidateOptionsMenu();
				}
			});
		}
	};

	@Override
	protected void onStop() {
		if (notifObserver != null) {
			getContentResolver().unregisterContentObserver(notifObserver);
		}
		super.onStop();
	}

	@Override
	protected SimpleCursorAdapter cursorAdapter() {
		return cursorAdapter;
	}

	@Override
	protected Cursor cursor() {
		// The list uses getAll(true), whereas the redirect check and the menu check use
		// getAll(false).
		return notificationProvider.getAll(true);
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
		return R.string.no_notifications_message;
	}
	
	@Override
	protected void onDestroy() {
		// Sent on every destroy, including when onCreate finished early, in which case the count
		// is -1.
		LocalyticsConfig.notificationScreenOpen(context, notifCount(), anyNotifClicked);
		super.onDestroy();
	}

	/**
	 * Returns -1 as a marker when setup was skipped and listView is null; otherwise the adapter's
	 * row count as seen by the list.
	 */
	private int notifCount() {
		int numberOfNotifications = -1;
		if (listView != null) {
			numberOfNotifications = listView.getCount();
		}
		return numberOfNotifications;
	}

	/**
	 * Static so it depends only on its arguments; it is called once per bound row.
	 */
	static void populateNotificationsRow(View rowView, NotificationDao notificationDao, Context context) {
		Picasso picasso = Providers.getPicasso(context);
		picasso.load(Uri.parse(UserInfoManager.getImageUrl(notificationDao.getFromUser())))
				.transform(new CircularImageTransformation(context))
				.placeholder(R.drawable.donut_image_user_placeholder).error(R.drawable.donut_image_user_placeholder)
				.into((ImageView) rowView.findViewById(R.id.profile_image));
		TextView notifTextView = (TextView) rowView.findViewById(R.id.notif_text);
		SpannableStringBuilder builder = new SpannableStringBuilder();
		// Each part is appended and then spanned from its start offset to the new length. Example:
		// marker "liked", text "hi", post marker "your post" give spans 0–6 plain, 6–10 pink and
		// 10–20 plain.
		int start = builder.length();
		builder.append(notificationDao.getNotifTextMarker() + " ");
		// Every span reuses the TextView's current pixel size, so only the colour of the quoted
		// text differs.
		builder.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, (int) notifTextView.getTextSize(), null, null),
				start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		start = builder.length();
		builder.append("\"" + notificationDao.getNotifText() + "\"");
		builder.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL, (int) notifTextView.getTextSize(),
				ColorStateList.valueOf(context.getResources().getColor(R.color.donut_color_text_pink)), null), start,
				builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		if (notificationDao.getPostNotifTextMarker() != null) {
			start = builder.length();
			builder.append(" " + notificationDao.getPostNotifTextMarker());
			builder.setSpan(
					new TextAppearanceSpan(null, Typeface.NORMAL, (int) notifTextView.getTextSize(), null, null),
					start, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		notifTextView.setText(builder);
		((TextView) rowView.findViewById(R.id.from_user_name)).setText(notificationDao.getFromUser().getUserName());
		// Unread rows (flag 0) get a white background; read rows get a transparent one.
		if (notificationDao.getIsRead() == 0) {
			rowView.setBackgroundColor(context.getResources().getColor(R.color.donut_color_white));
		} else {
			rowView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		}
		CharSequence dateTime = UiHelper.getTimeString(notificationDao.getCreatedOn());
		((TextView) rowView.findViewById(R.id.timestamp)).setText(dateTime);
	}
}
