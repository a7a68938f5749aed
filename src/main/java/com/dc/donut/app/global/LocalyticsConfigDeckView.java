/*
 * Reports deck screen actions as analytics events through the session from
 * Providers.getLocalyticsSession, following the same pattern as LocalyticsConfig. Each static
 * method either tags an event name alone or builds a one-entry string map from an int argument
 * converted with String.valueOf. Any exception goes to Crashlytics.logException instead of
 * reaching the caller, so a failure only loses that event. Only constants are held, so calls share
 * no state and need no order.
 */
package com.dc.donut.app.global;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.data.common.Providers;

import java.util.HashMap;
import java.util.Map;

public class LocalyticsConfigDeckView {

    private static final String DECK_SCREEN_OPEN = "DECK_SCREEN_OPEN";
    private static final String THREAD_COUNT = "THREAD_COUNT";

    private static final String DECK_SCREEN_SCROLL_END = "DECK_SCREEN_SCROLL_END";
    private static final String LAST_ITEM_SCORE = "LAST_ITEM_SCORE";

    private static final String DECK_SCREEN_SEARCH_CLICK = "DECK_SCREEN_SEARCH_CLICK";
    private static final String DECK_SCREEN_NOTIF_CLICK = "DECK_SCREEN_NOTIF_CLICK";

    private static final String DECK_SCREEN_INVITE_FRIENDS_CLICK = "DECK_SCREEN_INVITE_FRIENDS_CLICK";
    private static final String DECK_SCREEN_INVITE_FRIENDS_CANCEL = "DECK_SCREEN_INVITE_FRIENDS_CANCEL";
    private static final String DECK_SCREEN_INVITE_FRIENDS_SUCCESS = "DECK_SCREEN_INVITE_FRIENDS_SUCCESS";
    private static final String DECK_SCREEN_INVITE_FRIENDS_ERROR = "DECK_SCREEN_INVITE_FRIENDS_ERROR";

    private static final String DECK_SCREEN_COMPOSE_CLICK = "DECK_SCREEN_COMPOSE_CLICK";
    private static final String SCROLL_POSITION = "SCROLL_POSITION";


    /**
     * threadCount is sent as plain text with no bucketing, so 25 threads become "25", unlike the
     * divided counts in LocalyticsConfig.detailsReply.
     */
    public static void deckScreenOpen(Context context, int threadCount) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(THREAD_COUNT, String.valueOf(threadCount));
            Providers.getLocalyticsSession(context).tagEvent(DECK_SCREEN_OPEN, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Stores the given int under LAST_ITEM_SCORE; the method looks up no item itself, so the
     * caller supplies that score.
     */
    public static void deckScreenScrolledToEnd(Context context, int score) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(LAST_ITEM_SCORE, String.valueOf(score));
            Providers.getLocalyticsSession(context).tagEvent(DECK_SCREEN_SCROLL_END, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Search and notification clicks carry no attributes.
     */
    public static void deckScreenSearchClick(Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(DECK_SCREEN_SEARCH_CLICK);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void deckScreenNotificationClick(Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(DECK_SCREEN_NOTIF_CLICK);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The four invite-friends methods report click, cancel, success and error as separate events
     * with no attributes, each under its own name.
     */
    public static void deckScreenInviteFriendsClick(Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(DECK_SCREEN_INVITE_FRIENDS_CLICK);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void deckScreenInviteFriendsCancel(Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(DECK_SCREEN_INVITE_FRIENDS_CANCEL);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void deckScreenInviteFriendsSuccess(Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(DECK_SCREEN_INVITE_FRIENDS_SUCCESS);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void deckScreenInviteFriendsError(Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(DECK_SCREEN_INVITE_FRIENDS_ERROR);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The int passed as current is stored under SCROLL_POSITION as text, e.g. 0 sends "0".
     */
    public static void deckScreenComposeClick(Context context, int current) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(SCROLL_POSITION, String.valueOf(current));
            Providers.getLocalyticsSession(context).tagEvent(DECK_SCREEN_COMPOSE_CLICK, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
