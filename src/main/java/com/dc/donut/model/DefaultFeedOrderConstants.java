/*
 * Fills FeedOrderConstants with one fixed set of values on construction; each can still be changed
 * afterwards through the inherited setters.
 */
package com.dc.donut.model;

public class DefaultFeedOrderConstants extends FeedOrderConstants {
    public DefaultFeedOrderConstants() {
        newThreadBoost = 100;
        b1 = 40;
        b2 = 30;
        b3 = 20;
        b4 = 10;
        tw = 1.0;
        timeMultiplierFactor = 1.0;
        favoritesFactor = 2.0d;
        pollResponseFactor = 0.7d;
        pollResponseClip = 30;
        commentsClip = 30;
        favoritesClip = 20;
        maxThreads = 1000;
    }
}
