/*
 * Rebuilds a thread cursor in feed order. Each row is read as a ThreadDao and scored by
 * FeedOrderHelper from its distance to the current location, its age in minutes, its reply, poll
 * and favorite counts, and its stored score. The row positions are then sorted by descending
 * score. Rows are copied into a MatrixCursor up to the maxThreads limit, with non-poll threads
 * skipped on request.
 */
package com.dc.donut.app.data.thread;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.dc.donut.app.data.common.FeedOrderConstantsManager;
import com.dc.donut.app.data.common.FeedOrderHelper;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.model.Location;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class FeedOrderedCursorHelper {
    /**
     * Takes ownership of the given cursor and closes it, and the returned cursor is registered for
     * change notifications on url.
     */
    public static Cursor ReorderCursor(Cursor cursor, Context context, Uri url, boolean getOnlyPolls) {
        int maxThreads = FeedOrderConstantsManager.getConstants(context).getMaxThreads();
        Location location = DonutLocationManager.getLocation(context);

        long now = new Date().getTime();
        // Rewinding to -1 makes the first moveToNext land on row 0 whatever the cursor's previous
        // position.
        cursor.moveToPosition(-1);

        ScorePositionPair[] pairs = new ScorePositionPair[cursor.getCount()];

        // Index tracks the cursor position, so each pair records the row it was scored from.
        for (int index = 0; index < pairs.length && cursor.moveToNext(); index++) {
            ThreadDao threadDao = SqliteSubscribedThreadManager.transformToThreadDao(cursor);

            int score = score(threadDao, location, now, context);
            pairs[index] = new ScorePositionPair(index, score);
        }

        // Arrays.sort on objects is stable, so rows with equal scores keep their original relative
        // order.
        Arrays.sort(pairs, new ScorePositionPairComparator());
        MatrixCursor group = new MatrixCursor(cursor.getColumnNames(), cursor
                .getCount());
        group.setNotificationUri(context.getContentResolver(), url);
        // Skipped non-poll rows still use up one of the maxThreads slots; for example, with a
        // limit of 10 and 3 non-polls in the top 10, only 7 rows are returned.
        for (int k = 0; k < pairs.length && k < maxThreads; k++) {

            cursor.moveToPosition(pairs[k].position);
            if (getOnlyPolls && !SqliteSubscribedThreadManager.transformToThreadDao(cursor).isPoll()) {
                continue;
            }

            Object[] values = new Object[cursor.getColumnCount()];
            for (int t = 0; t < values.length; t++) {
                // Every column is copied with getString, so numeric values are stored as text in
                // the result.
                values[t] = cursor.getString(t);
            }
            group.addRow(values);
        }
        cursor.close();
        return group;

    }

    private static int score(ThreadDao threadDao, Location location, long now, Context context) {
        int distance = 0;

        // Without a location, every thread gets distance 0, and distance plays no part in the
        // order.
        if (location != null) {
            distance = (int) DonutLocationManager.getDistance(location, threadDao.getLocation());
        }
        // Integer division truncates the age; for example, 90,000 ms becomes 90 s and then 1
        // minute.
        long minsFromCreation = (now - threadDao.getCreatedOn().getTime()) / 1000 / 60;
        int replyCount = threadDao.getReplyCount();
        int pollCount = threadDao.getPollCount();
        int favoriteCount = threadDao.getFavoriteCount();

        return FeedOrderHelper.score(distance, (int) minsFromCreation, replyCount, pollCount, favoriteCount, threadDao.getScore(), context);
    }

    // Sorts pairs by descending score
    private final static class ScorePositionPairComparator implements Comparator<ScorePositionPair> {
        @Override
        public int compare(ScorePositionPair lhs, ScorePositionPair rhs) {
            // Integer.compare avoids the overflow that subtracting the two scores could cause.
            return Integer.compare(rhs.score, lhs.score);
        }
    }

    /**
     * The position is the row index in the source cursor and is used to seek back to that row
     * after sorting.
     */
    private final static class ScorePositionPair {
        int position;
        int score;

        private ScorePositionPair(int position, int score) {
            this.position = position;
            this.score = score;
        }
    }
}
