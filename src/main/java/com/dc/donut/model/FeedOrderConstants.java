/*
 * Holds the tunable numbers for feed ordering: b1 to b4, a new-thread boost, clip limits for
 * comments, favorites and poll responses, time, favorites and poll-response factors, tw and a
 * thread cap. Fields are protected so a subclass such as DefaultFeedOrderConstants sets them
 * directly in its constructor, and public getters and setters let the whole set be read or
 * replaced, as FeedOrderConstantsUpdateEvent carries one object of this type.
 */
package com.dc.donut.model;

public class FeedOrderConstants {
    /**
     * Whole-number settings; in a bare instance each is 0 until a subclass or a setter fills it,
     * while the default set puts maxThreads at 1000.
     */
    protected int b1, b2, b3, b4, maxThreads, newThreadBoost, favoritesClip;
    /**
     * Fractional settings, starting at 0.0 in a bare instance.
     */
    protected double tw, timeMultiplierFactor, favoritesFactor, pollResponseFactor;
    protected int pollResponseClip;
    protected int commentsClip;

    /**
     * Left empty so every field keeps its Java default of zero; DefaultFeedOrderConstants gives
     * the preset values.
     */
    public FeedOrderConstants() {
    }

    public int getNewThreadBoost() {
        return newThreadBoost;
    }

    public void setNewThreadBoost(int newThreadBoost) {
        this.newThreadBoost = newThreadBoost;
    }

    public int getB1() {
        return b1;
    }

    public void setB1(int b1) {
        this.b1 = b1;
    }

    public int getB2() {
        return b2;
    }

    public void setB2(int b2) {
        this.b2 = b2;
    }

    public int getB3() {
        return b3;
    }

    public void setB3(int b3) {
        this.b3 = b3;
    }

    public int getB4() {
        return b4;
    }

    public void setB4(int b4) {
        this.b4 = b4;
    }

    public double getTw() {
        return tw;
    }

    public void setTw(double tw) {
        this.tw = tw;
    }

    public double getTimeMultiplierFactor() {
        return timeMultiplierFactor;
    }

    public void setTimeMultiplierFactor(double timeMultiplierFactor) {
        this.timeMultiplierFactor = timeMultiplierFactor;
    }

    public double getFavoritesFactor() {
        return favoritesFactor;
    }

    public void setFavoritesFactor(double favoritesFactor) {
        this.favoritesFactor = favoritesFactor;
    }

    public int getCommentsClip() {
        return commentsClip;
    }

    public void setCommentsClip(int commentsClip) {
        this.commentsClip = commentsClip;
    }

    public int getFavoritesClip() {
        return favoritesClip;
    }

    public void setFavoritesClip(int favoritesClip) {
        this.favoritesClip = favoritesClip;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public double getPollResponseFactor() {
        return pollResponseFactor;
    }

    public void setPollResponseFactor(double pollResponseFactor) {
        this.pollResponseFactor = pollResponseFactor;
    }

    public int getPollResponseClip() {
        return pollResponseClip;
    }

    public void setPollResponseClip(int pollResponseClip) {
        this.pollResponseClip = pollResponseClip;
    }


}
