/*
 * Stores chat threads and their subscriptions in SQLite and tells content observers when they
 * change. Each thread has one row in THREAD, and THREAD_SUBSCRIPTION holds its subscriptions keyed
 * by thread id. add writes both tables in one transaction; deleteType removes a subscription and
 * drops the thread once nothing refers to it. Reads either rebuild a ThreadDao with its
 * subscriptions or return a cursor over a five-table join, which the static transform methods
 * decode column by column. Writes notify ObservedUrls.ALL_THREADS, the per-thread URI from
 * createUri, or both, and getAllThreads cursors listen on ALL_THREADS.
 */
package com.dc.donut.app.data.thread;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.data.common.ObservedUrls;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.db.OpenedThreadDao;
import com.dc.donut.client.inmessage.db.PollResponseDao;
import com.dc.donut.client.inmessage.db.ReplyMappingDao;
import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.client.inmessage.db.ThreadSubscription;
import com.dc.donut.model.ChatUser;
import com.dc.donut.model.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SqliteSubscribedThreadManager implements SubscribedThreadProvider {
    
    private static final String TAG = SqliteSubscribedThreadManager.class.getSimpleName();
    private final SQLiteOpenHelper sqLiteOpenHelper;
    private final ContentResolver contentResolver;
    
    /**
     * Row cap appended to the join query only when applyLimit is true; getAllThreads and filter
     * both pass false, so neither result is capped.
     */
    private static final int THREADS_LIMIT = 100;

    private static final String THREAD = "THREAD";
    private static final String THREAD_SUBSCRIPTION = "THREAD_SUBSCRIPTION";
    private static final String REPLY_MAPPING = "REPLY_MAPPING";
    /**
     * Column alias for the favorite join's SUBS_TYPE; isFavorite reads it by this name.
     */
    private static final String SUBS_TYPE_FAV = "SUBS_TYPE_FAV";
    /**
     * Column alias for the reply mapping's thread id; transformToReplyMappingDao reads it by this
     * name.
     */
    private static final String REPLY_THREAD_ID = "REPLY_THREAD_ID";
    private static final String OPENED_THREADS = "OPENED_THREADS";
    private static final String POLL_RESPONSE = "POLL_RESPONSE";
    /**
     * Table alias for the second join of THREAD_SUBSCRIPTION, which matches only favorite rows.
     */
    private static final String THREAD_SUBSCRIPTION_FAV = "THREAD_SUBSCRIPTION_FAV";
    
    public SqliteSubscribedThreadManager(SQLiteOpenHelper sqLiteOpenHelper, ContentResolver contentResolver) {
        this.sqLiteOpenHelper = sqLiteOpenHelper;
        this.contentResolver = contentResolver;
    }
    
    @Override
    public void add(ThreadDao...threads) {
        // Inserts or replaces full thread rows together with their subscriptions, then notifies
        // the list URI and each thread's URI.
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        long nanoTime = System.nanoTime();
        // One transaction covers every subscription and thread row, so the batch is written as a
        // unit.
        db.beginTransaction();
        for (ThreadDao thread : threads) {
            // Subscriptions are written before the thread row, both inside the same transaction.
            for (ThreadSubscription subs : thread.getSubscriptions()) {
                addSubscription(subs, db);
            }
            
            ContentValues values = new ContentValues(15);
            values.put("_id", 0);
            values.put("THREAD_ID", thread.getThreadId());
            values.put("MSG_TEXT", thread.getMsgText());
            values.put("FROM_USER_ID", thread.getFromUserId());
            // Object fields are stored as JSON text; transformToThreadDao reverses this with
            // JsonFactory.deserialize and the same types.
            values.put("FROM_USER", JsonFactory.serialize(thread.getFromUser()));
            // Dates are stored as epoch milliseconds, so both dates must be non-null here.
            values.put("CREATED_ON", thread.getCreatedOn().getTime());
            values.put("UPDATED_ON", thread.getUpdatedOn().getTime());
            values.put("LOCATION", JsonFactory.serialize(thread.getLocation()));
            values.put("REPLY_COUNT", thread.getReplyCount());
            values.put("VOTE_COUNT", thread.getVoteCount());
            values.put("FAVORITE_COUNT", thread.getFavoriteCount());
            // Stored by enum name so that SendStatus.valueOf can restore it when read.
            values.put("SEND_STATUS", thread.getSendStatus().name());
            values.put("ICON_URL", thread.getIconUrl());
            values.put("SCORE", thread.getScore());
            values.put("POLL_OPTIONS", JsonFactory.serialize(thread.getPollOptions()));
            values.put("POLL_RESULT", JsonFactory.serialize(thread.getPollResult()));
                
            // With CONFLICT_REPLACE, a row that clashes on a unique constraint is deleted and
            // re-inserted; pollResponse relies on add to rewrite a thread that already exists.
            db.insertWithOnConflict(THREAD, 
                                    null,
                                    values, 
                                    SQLiteDatabase.CONFLICT_REPLACE);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        // Elapsed time in milliseconds: nanoseconds divided by 1000 twice, e.g. 2,500,000 ns logs
        // 2.
        Log.i(TAG, "Records count: " + threads.length + " time: " + ((System.nanoTime() - nanoTime) / 1000 / 1000 ));
        if (threads.length > 0) { // do not notify change if no threads
            notifyChange();
        }
        // Each thread's own URI is notified too, so observers of a single thread refresh.
        for (ThreadDao thread: threads) {
            notifyChange(createUri(thread.getThreadId()));
        }
    }
    
    @Override
    public void update(ThreadDao...threads) {
        // Changes only the fields that can change on existing rows matched by THREAD_ID; an id
        // with no row updates nothing and inserts nothing.
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        long nanoTime = System.nanoTime();
        db.beginTransaction();
        for (ThreadDao thread : threads) {
            ContentValues values = new ContentValues(15);
            values.put("THREAD_ID", thread.getThreadId());
            values.put("UPDATED_ON", thread.getUpdatedOn().getTime());
            values.put("REPLY_COUNT", thread.getReplyCount());
            values.put("FAVORITE_COUNT", thread.getFavoriteCount());
            // Poll data and icon are written only when present, so a null or empty incoming value
            // keeps the stored one instead of erasing it.
            if (thread.getPollOptions() != null && !thread.getPollOptions().isEmpty()) {
                values.put("POLL_OPTIONS", JsonFactory.serialize(thread.getPollOptions()));
            }
            if (thread.getPollResult() != null && !thread.getPollResult().isEmpty()) {
                values.put("POLL_RESULT", JsonFactory.serialize(thread.getPollResult()));
            }
            if (thread.getIconUrl() != null) {
                values.put("ICON_URL", thread.getIconUrl());
            }
            db.updateWithOnConflict(THREAD,
                                    values, 
                                    "THREAD_ID = ? ", 
                                    new String[]{thread.getThreadId()},
                                    SQLiteDatabase.CONFLICT_REPLACE);
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.i(TAG, "Records count: " + threads.length + " time: " + ((System.nanoTime() - nanoTime) / 1000 / 1000 ));
        if (threads.length > 0) { // do not notify change if no threads
            notifyChange();
        }
        for (ThreadDao thread: threads) {
            notifyChange(createUri(thread.getThreadId()));
        }
    }

    @Override
    public void updateReplyCount(String id, int replyCount) {
        // A single-row update with no transaction, followed by notifications on both the list URI
        // and the thread URI.
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        
        ContentValues values = new ContentValues(2);
        values.put("THREAD_ID", id);
        values.put("REPLY_COUNT", replyCount);
        
        db.updateWithOnConflict(THREAD,
                values, 
                "THREAD_ID = ? ", 
                new String[]{id},
                SQLiteDatabase.CONFLICT_REPLACE);
        notifyChange();
        notifyChange(createUri(id));
    }
    
    /**
     * _id holds the thread id, which is how get, query and deleteType link a subscription to its
     * thread.
     */
    private void addSubscription(ThreadSubscription subscription, SQLiteDatabase db) {
        ContentValues values = new ContentValues(1);
        values.put("_id", subscription.getThreadId());
        values.put("SUBS_TYPE", subscription.getSubscriptionType());
        values.put("BATCH_ID", subscription.getBatchId());
        db.insertWithOnConflict(THREAD_SUBSCRIPTION, 
                                null, 
                                values, 
                                SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void favorite(String threadId) {
        // Writes only a "favorite" subscription, not a thread row, and notifies only the thread's
        // URI, not ALL_THREADS.
        ThreadSubscription sub = new ThreadSubscription();
        sub.setThreadId(threadId);
        sub.setSubscriptionType("favorite");
        addSubscription(sub, sqLiteOpenHelper.getWritableDatabase());
        notifyChange(SqliteSubscribedThreadManager.createUri(sub.getThreadId()));
    }

    @Override
    public void unfavorite(String itemId) {
        // Removes the favorite subscription; the thread row goes too if no other subscription
        // refers to it.
        deleteType("favorite", itemId);
    }

    @Override
    public void pollResponse(String itemId, String pollOption) {
        // Read-modify-write: load the thread, bump one option's tally, and rewrite the whole
        // thread through add. Example: with result {"a":2}, option "a" becomes 3, and a new option
        // "b" starts from 0 and becomes 1. An unknown thread id does nothing.
        ThreadDao thread = get(itemId);
        if (thread != null) {
            Map<String, Integer> pollResult = thread.getPollResult();
            Integer count = pollResult.get(pollOption);
            if (count == null) {
                count = 0;
            }
            ++count; 
            pollResult.put(pollOption, count);
            add(thread);
        }
    }

    @Override
    public void deleteType(String type, String...threadIds) {
        SQLiteDatabase db = sqLiteOpenHelper.getWritableDatabase();
        long nanoTime = System.nanoTime();
        db.beginTransaction();
        int changesCount = 0;
        for (String threadId : threadIds) {
            // Deleted row counts are summed so that observers are notified only when something was
            // actually removed.
            changesCount += db.delete(THREAD_SUBSCRIPTION, "SUBS_TYPE = ? and _id = ?", new String[] { type, threadId });
            try (Cursor cursorSubs = sqLiteOpenHelper.getReadableDatabase().query(true, 
                    THREAD_SUBSCRIPTION, 
                    null, 
                    "_id = ?", 
                    new String[]{threadId},
                    null, null, null, null)) {
                // the thread itself goes once no subscription refers to it
                if (!cursorSubs.moveToNext()) {
                    changesCount += db.delete(THREAD, "THREAD_ID = ?", new String[]{threadId});
                }
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        Log.i(TAG, "Records count: " + threadIds.length + " time: " + ((System.nanoTime() - nanoTime) / 1000 / 1000 ));
        // Only ALL_THREADS is notified here; per-thread URIs are not.
        if (changesCount > 0) {
            notifyChange();
        }
    }

    @Override
    public void deleteThreads(String... threadIds) {
        // Clears the four subscription types in turn, each in its own transaction. The thread row
        // is deleted by whichever call removes its last subscription, so a subscription of any
        // other type keeps the thread.
        deleteType("location", threadIds);
        deleteType("favorite", threadIds);
        deleteType("owner", threadIds);
        deleteType("relevant", threadIds);
    }

    @Override
    public ThreadDao get(String threadId) {
        // Returns null when no THREAD row matches; otherwise it attaches every subscription row
        // for that id to the DAO's subscription list.
        try (Cursor cursorThreads = sqLiteOpenHelper.getReadableDatabase().query(true,
                THREAD,
                null,
                "THREAD_ID = ?",
                new String[] { threadId }, null, null, null, null)) {
            if (cursorThreads.moveToNext()) {
                ThreadDao threadDao = transformToThreadDao(cursorThreads);
                try (Cursor cursorSubs = sqLiteOpenHelper.getReadableDatabase().query(true, 
                        THREAD_SUBSCRIPTION, 
                        null, 
                        "_id = ?", 
                        new String[]{threadId},
                        null, null, null, null)) {
                    while(cursorSubs.moveToNext()) {
                        threadDao.getSubscriptions().add(transformToThreadSubscription(cursorSubs));
                    }
                }
                return threadDao;
            } else {
                return null;
            }
        }
    }

    /**
     * Per-thread notification URI; the thread id is appended as is.
     */
    public static Uri createUri(String threadId) {
        return Uri.parse("content://com.dc.donut/chat/threadhead/" + threadId); 
    }

    @Override
    public Cursor getAllThreads(String subscriptionType) {
        // Runs the join restricted to one subscription type and registers the cursor so it reloads
        // when ALL_THREADS is notified.
        Cursor cursor = query(false, THREAD_SUBSCRIPTION + ".SUBS_TYPE = ? ",
                subscriptionType);
        register(cursor);
        return cursor;
    }
    
    /**
     * Builds the shared join used by getAllThreads and filter. Example: filter("cat") passes
     * ["%cat%"], which becomes ["favorite", "%cat%"]; the first ? in the SQL sits in the favorite
     * join's ON clause, and the caller's ? comes later in the where clause.
     */
    private Cursor query(boolean applyLimit, String where, String...sqlArgs) {
        // the first argument is taken by the favorite join
        String[] favSqlArgs = new String[sqlArgs.length + 1];
        favSqlArgs[0] = "favorite";
        for (int ix = 0; ix < sqlArgs.length; ++ix) {
            favSqlArgs[ix+1] = sqlArgs[ix];
        }

        // The inner join keeps only threads that have at least one subscription. Because no
        // THREAD_SUBSCRIPTION column is selected, distinct collapses the repeated rows a thread
        // with several subscriptions would produce. Results are ordered by SCORE, highest first.
        String sql = "select distinct " + THREAD + ".*" +", " + REPLY_MAPPING + ".THREAD_ID AS " + REPLY_THREAD_ID + ", "
                + THREAD_SUBSCRIPTION_FAV + ".SUBS_TYPE AS " + SUBS_TYPE_FAV + ", "
                + OPENED_THREADS + ".SHOULD_BOLD, "
                + POLL_RESPONSE + ".VOTED_OPTION"
                + " from THREAD JOIN THREAD_SUBSCRIPTION ON "
                + "THREAD.THREAD_ID = " + THREAD_SUBSCRIPTION + "._id"
                 // second join to get the reply mapping of the threads
                + " LEFT JOIN " + REPLY_MAPPING 
                + " ON " + THREAD + ".THREAD_ID = " + REPLY_MAPPING + ".THREAD_ID"
                // third join to get the favorite threads
                + " LEFT JOIN " + THREAD_SUBSCRIPTION + " AS " + THREAD_SUBSCRIPTION_FAV
                + " ON " + THREAD + ".THREAD_ID = " + THREAD_SUBSCRIPTION_FAV + "._id"
                + " and " + THREAD_SUBSCRIPTION_FAV + ".SUBS_TYPE = ? "
                 // fourth join to get the "opened thread" table with the bold state of the threads
                + " LEFT JOIN " + OPENED_THREADS 
                + " ON " + THREAD + ".THREAD_ID = " + OPENED_THREADS + ".THREAD_ID"
                // fifth join to get the poll answers
                + " LEFT JOIN " + POLL_RESPONSE
                + " ON " + THREAD + ".THREAD_ID = " + POLL_RESPONSE + ".THREAD_ID"
                + " where " + where 
                + " ORDER BY SCORE DESC ";
        if (applyLimit) {
            sql += " limit " + THREADS_LIMIT; 
        }
        return sqLiteOpenHelper.getReadableDatabase().rawQuery(sql, favSqlArgs);
    }
    
    @Override
    public List<String> getAll(String subscriptionType) {
        // Ids of the threads that hold a subscription of the given type, read from the
        // subscription table only.
        try (Cursor cursorSubs = sqLiteOpenHelper.getReadableDatabase().query(true, 
                THREAD_SUBSCRIPTION, 
                null, 
                "SUBS_TYPE = ? ", 
                new String[]{subscriptionType},
                null, null, null, null)) {
            int columnIndex = cursorSubs.getColumnIndex("_id");
            List<String> threads = new ArrayList<>();
            while (cursorSubs.moveToNext()) {
                threads.add(cursorSubs.getString(columnIndex));
            }
            return threads;
        }
    }

    @Override
    public List<String> getAll(String subscriptionType, String batchId) {
        // Same as above, but skips subscriptions tagged with the given batch. The explicit null
        // check is needed because BATCH_ID != ? is not true for NULL in SQL, so untagged rows
        // would be dropped without it.
        try (Cursor cursorSubs = sqLiteOpenHelper.getReadableDatabase().query(true, 
                THREAD_SUBSCRIPTION, 
                null, 
                "SUBS_TYPE = ? and (BATCH_ID != ? or BATCH_ID is null)", 
                new String[]{subscriptionType, batchId},
                null, null, null, null)) {
            int columnIndex = cursorSubs.getColumnIndex("_id");
            List<String> threads = new ArrayList<>();
            while (cursorSubs.moveToNext()) {
                threads.add(cursorSubs.getString(columnIndex));
            }
            return threads;
        }
    }

    @Override
    public Cursor filter(String filter) {
        // Substring match on message text via LIKE, so % or _ typed in the filter act as
        // wildcards. Unlike getAllThreads, the cursor is not registered for change notifications.
        return query(false, "MSG_TEXT like ?", "%" + filter + "%");
    }

    @Override
    public void markSent(String threadId) {
        // Updates only the send status, without a transaction, then notifies the list URI and the
        // thread URI.
        ContentValues values = new ContentValues();
        values.put("SEND_STATUS", SendStatus.sent.name());
        sqLiteOpenHelper.getWritableDatabase().update(THREAD, values, "THREAD_ID = ? ",
                new String[] { threadId });
        notifyChange();
        notifyChange(SqliteSubscribedThreadManager.createUri(threadId));

    }

    private void notifyChange() {
        notifyChange(ObservedUrls.ALL_THREADS);
    }

    private void notifyChange(Uri uri) {
        contentResolver.notifyChange(uri, null);
    }
    
    /**
     * Cursors watch ALL_THREADS only, so a write that notifies just a thread URI, such as
     * favorite, does not reach them.
     */
    private void register(Cursor cursor) {
        cursor.setNotificationUri(contentResolver, ObservedUrls.ALL_THREADS);
    }
    
    /**
     * Works on plain THREAD cursors from get and on join cursors from query, since the join
     * selects THREAD.*. Columns are found by name; a stored SEND_STATUS that is not an enum name
     * makes valueOf throw.
     */
    public static ThreadDao transformToThreadDao(Cursor cursor) {
        ThreadDao dao = new ThreadDao();
        dao.setThreadId(cursor.getString(cursor.getColumnIndex("THREAD_ID")));
        dao.setMsgText(cursor.getString(cursor.getColumnIndex("MSG_TEXT")));
        dao.setFromUserId(cursor.getString(cursor.getColumnIndex("FROM_USER_ID")));
        dao.setFromUser(JsonFactory.deserialize(
                cursor.getString(cursor.getColumnIndex("FROM_USER")), ChatUser.class));
        dao.setCreatedOn(new Date(cursor.getLong(cursor.getColumnIndex("CREATED_ON"))));
        dao.setUpdatedOn(new Date(cursor.getLong(cursor.getColumnIndex("UPDATED_ON"))));
        dao.setLocation(JsonFactory.deserialize(
                cursor.getString(cursor.getColumnIndex("LOCATION")), Location.class));
        dao.setReplyCount(cursor.getInt(cursor.getColumnIndex("REPLY_COUNT")));
        dao.setVoteCount(cursor.getInt(cursor.getColumnIndex("VOTE_COUNT")));
        dao.setFavoriteCount(cursor.getInt(cursor.getColumnIndex("FAVORITE_COUNT")));
        dao.setSendStatus(SendStatus.valueOf(cursor.getString(cursor.getColumnIndex("SEND_STATUS"))));
        dao.setIconUrl(cursor.getString(cursor.getColumnIndex("ICON_URL")));
        dao.setPollOptions(JsonFactory.deserialize(cursor.getString(cursor.getColumnIndex("POLL_OPTIONS")),
                CustomMap.class));
        dao.setPollResult(JsonFactory.deserialize(cursor.getString(cursor.getColumnIndex("POLL_RESULT")),
                CustomMap.class));
        dao.setScore(cursor.getInt(cursor.getColumnIndex("SCORE")));
        return dao;
    }
    
    // map class with concrete type arguments to be able to load it from json
    static class CustomMap extends HashMap<String, Integer> {
        /**
         * The generic type arguments are fixed on this subclass so JsonFactory.deserialize can be
         * given CustomMap.class for poll data.
         */
        private static final long serialVersionUID = 1L;
    }
    
    /**
     * Returns null when the reply-mapping left join found no row for this thread.
     */
    public static ReplyMappingDao transformToReplyMappingDao(Cursor cursor) {
        String threadId = cursor.getString(cursor.getColumnIndex(REPLY_THREAD_ID));
        return (threadId != null ? ReplyMappingDao.create(threadId) : null);
    }

    /**
     * Returns null when the thread has no poll response; any exception, such as a column missing
     * from a non-join cursor, is logged and reported to Crashlytics and also yields null.
     */
    public static PollResponseDao transformToPollResponseDao(Cursor cursor) {
        try {
            String itemId = cursor.getString(cursor.getColumnIndex("THREAD_ID"));
            String votedOption = cursor.getString(cursor.getColumnIndex("VOTED_OPTION"));
            if (votedOption != null) {
                return PollResponseDao.create(itemId, votedOption);
            }
        } catch (Exception e) {
            Log.e(TAG, "Got exception", e);
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * Same pattern for the opened-thread join: null when SHOULD_BOLD is absent or reading it
     * fails.
     */
    public static OpenedThreadDao transformToOpenedThreadDao(Cursor cursor) {
        try {
            String threadId = cursor.getString(cursor.getColumnIndex("THREAD_ID"));
            String shouldBold = cursor.getString(cursor.getColumnIndex("SHOULD_BOLD"));
            if (shouldBold != null) {
                return OpenedThreadDao.create(threadId, shouldBold);
            }
        } catch (Exception e) {
            Log.e(TAG, "Got exception", e);
            Crashlytics.logException(e);
        }
        return null;
    }

    /**
     * True when the favorite left join matched; only meaningful on cursors built by query, which
     * carry the SUBS_TYPE_FAV alias.
     */
    public static boolean isFavorite(Cursor cursor) {
        return (cursor.getString(cursor.getColumnIndex(SUBS_TYPE_FAV)) != null);
    }
    
    /**
     * Decodes one THREAD_SUBSCRIPTION row, with _id as the thread id.
     */
    public static ThreadSubscription transformToThreadSubscription(Cursor cursor) {
        ThreadSubscription sub = new ThreadSubscription();
        sub.setThreadId(cursor.getString(cursor.getColumnIndex("_id")));
        sub.setSubscriptionType(cursor.getString(cursor.getColumnIndex("SUBS_TYPE")));
        sub.setBatchId(cursor.getString(cursor.getColumnIndex("BATCH_ID")));
        return sub;
    }
}
