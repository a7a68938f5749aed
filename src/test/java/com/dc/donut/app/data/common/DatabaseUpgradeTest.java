/*
 * Writes a database at version 17 by hand, with one row each in NOTIFICATIONS and OPENED_THREADS,
 * and closes it; then the app's providers open it, which makes the open helper upgrade it. The
 * test checks that the old rows read back, that new rows using the added fields are written and
 * read, and that the version ends at 18. The old handle must be closed before any provider touches
 * the file, which the try block ensures.
 */
package com.dc.donut.app.data.common;

import android.database.sqlite.SQLiteDatabase;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.R;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.app.utils.IOUtils;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.db.NotificationDao;
import com.dc.donut.client.inmessage.db.OpenedThreadDao;
import com.dc.donut.model.ChatUser;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 22: a database left by version 17 of the app is upgraded when the app opens it. */
public class DatabaseUpgradeTest extends AppTestSupport {

	/**
	 * Raw SQL resources whose table definitions are reused as they stand to build the old schema;
	 * only NOTIFICATIONS and OPENED_THREADS are written out by hand below, in their version 17
	 * form.
	 */
	private static final int[] UNCHANGED_SINCE_17 = {R.raw.create_table_threads, R.raw.create_table_thread_subscription,
			R.raw.create_table_thread_reply, R.raw.create_table_out_message, R.raw.create_table_users_info,
			R.raw.create_table_thread_vote_mapping, R.raw.create_table_reply_mapping, R.raw.create_table_mute_mapping,
			R.raw.create_table_thread_poll_history, R.raw.create_table_poll_response};

	@Test
	public void version17DatabaseIsUpgradedAndUsable() {
		GlobalInitializer.initialize();
		// The file must be the one the app's open helper opens, since the assertions below read
		// row n0 back through that helper.
		try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("donut.db"), null)) {
			for (int table : UNCHANGED_SINCE_17) {
				old.execSQL(IOUtils.toString(context.getResources().openRawResource(table)));
			}
			// This NOTIFICATIONS table has no column for the post-text marker that the new row
			// below sets, and OPENED_THREADS has no bold flag.
			old.execSQL("CREATE TABLE NOTIFICATIONS (_id TEXT, THREAD_ID TEXT, NOTIF_TEXT_MARKER TEXT, NOTIF_TEXT TEXT, "
					+ "FROM_USER TEXT, CREATED_ON INTEGER, IS_READ INTEGER, UNIQUE (_id) ON CONFLICT REPLACE)");
			old.execSQL("CREATE TABLE OPENED_THREADS (THREAD_ID TEXT, OPENED_ON INTEGER, UNIQUE (THREAD_ID) ON CONFLICT REPLACE)");
			// FROM_USER holds the sender serialized as JSON; the lookup below passes the same
			// user, built by the same helper.
			old.execSQL("INSERT INTO NOTIFICATIONS VALUES (?, ?, ?, ?, ?, ?, ?)",
					new Object[] {"n0", "t0", "liked", "your thread", JsonFactory.serialize(user("u2")), 1000L, 0});
			old.execSQL("INSERT INTO OPENED_THREADS VALUES (?, ?)", new Object[] {"t0", 1000L});
			// The stored version tells the helper to run its upgrade from 17 when it next opens
			// the file; left at its default of 0, the file would not be treated as a version 17
			// database.
			old.setVersion(17);
		}

		NotificationDao kept = Providers.getNotificationProvider(context).get("t0", "liked", "your thread", user("u2"));
		assertEquals("n0", kept.getNotifId());
		// A row from before the upgrade has no post-text marker, so the getter gives null, and the
		// old opened thread reads as not bold.
		assertNull(kept.getPostNotifTextMarker());
		assertFalse(Providers.getOpenedThreadManager(context).get("t0").isShouldBold());

		NotificationDao added = new NotificationDao();
		added.setNotifId("n1");
		added.setThreadId("t1");
		added.setNotifTextMarker("replied");
		added.setPostNotifTextMarker("to your thread");
		added.setNotifText("hi");
		added.setFromUser(user("u3"));
		added.setCreatedOn(new Date());
		// After the upgrade, a new notification keeps its post-text marker and a new opened thread
		// keeps its bold flag, so both added fields are stored and read.
		Providers.getNotificationProvider(context).add(added);
		assertEquals("to your thread", Providers.getNotificationProvider(context)
				.get("t1", "replied", "hi", user("u3")).getPostNotifTextMarker());
		Providers.getOpenedThreadManager(context).add(OpenedThreadDao.create("t1", true));
		assertTrue(Providers.getOpenedThreadManager(context).get("t1").isShouldBold());
		assertEquals(18, Providers.getSqLiteOpenHelper(context).getReadableDatabase().getVersion());
	}

	/**
	 * A ChatUser with only its id set, used both to store a sender and to look one up.
	 */
	private static ChatUser user(String id) {
		ChatUser user = new ChatUser();
		user.setUserId(id);
		return user;
	}
}
