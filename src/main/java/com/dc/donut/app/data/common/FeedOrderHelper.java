/*
 * Turns a thread's distance, age in minutes and activity counts into an integer ranking score
 * using the tunable constants from FeedOrderConstantsManager. Distance and age each map to a
 * bucket value. The age bucket also scales the comment, poll and favorite terms, each capped by
 * its own clip, and the sum plus typeBoost is truncated to int.
 */
package com.dc.donut.app.data.common;

import android.content.Context;

import com.dc.donut.model.FeedOrderConstants;

public class FeedOrderHelper {

    private static final int hour = 60;
    private static final int day = 1440;
    private static final int week = 10080;

    public static int score(int distance, int age, int comments, int poll, int favorites, int typeBoost, Context context) {
        // Negative distance or age count by their magnitude, and the cast truncates toward zero,
        // so a total of 41.9 returns 41.
        return (int) scoreInternal(Math.abs(distance), Math.abs(age), comments, poll, favorites, typeBoost, context);
    }

    private static double scoreInternal(int distance, int age, int comments, int poll, int favorites, int typeBoost, Context context) {
        FeedOrderConstants constants = FeedOrderConstantsManager.getConstants(context);

        int tScore = timeScore(age, constants);

        // Activity weight follows age: a thread under an hour old gets B1 as its time score, so
        // each comment is worth B1 times the time multiplier factor before clipping.
        double timeMultiplier = tScore * constants.getTimeMultiplierFactor();
        return distanceScore(distance, constants) +
               (tScore * constants.getTw()) +
               commentsScore(comments, timeMultiplier, constants) +
               pollResponseScore(poll, timeMultiplier, constants) +
               favoritesScore(favorites, timeMultiplier, constants) +
               typeBoost;
    }

    private static int distanceScore(int distance, FeedOrderConstants constants) {
        return distance < 100 ? constants.getB1() :
            distance < 500 ? constants.getB2() :
                distance < 1000 ? constants.getB3() :
                    constants.getB4();
    }

    private static int timeScore(int ageInMins, FeedOrderConstants constants) {
        // Age is in minutes: under 5 gets the new-thread boost, the 60, 1440 and 10080 bounds pick
        // B1 to B3, and anything older gets B4, the same B values that the distance buckets use.
        return ageInMins < 5 ? constants.getNewThreadBoost() :
            ageInMins < hour ? constants.getB1() :
                ageInMins < day ? constants.getB2() :
                    ageInMins < week ? constants.getB3() :
                        constants.getB4();
    }

    private static double commentsScore(int comments, double timeBoost, FeedOrderConstants constants) {
        double commentsScore = comments * timeBoost;
        // Caps at the clip: 4 comments with a time boost of 2.5 give 10, and a clip of 8 returns
        // 8.
        commentsScore = (commentsScore < constants.getCommentsClip()) ? commentsScore : constants.getCommentsClip();
        return commentsScore;
    }

    private static double pollResponseScore(int pollResponses, double timeBoost, FeedOrderConstants constants) {
        double pollResponseScore = pollResponses * timeBoost * constants.getPollResponseFactor();
        pollResponseScore = (pollResponseScore < constants.getPollResponseClip()) ? pollResponseScore : constants.getPollResponseClip();
        return pollResponseScore;
    }

    private static double favoritesScore(int favorites, double timeBoost, FeedOrderConstants constants) {
        double favoritesScore;
        //Prevent divide by zero.
        if (constants.getFavoritesFactor() == 0) {
            favoritesScore = constants.getFavoritesClip();
        } else {
            // Favorites are divided by the factor rather than multiplied, while a zero factor
            // skips the division and yields the full clip.
            favoritesScore = favorites * timeBoost / constants.getFavoritesFactor();
            favoritesScore = (favoritesScore < constants.getFavoritesClip()) ? favoritesScore : constants.getFavoritesClip();
        }

        return favoritesScore;
    }
}
