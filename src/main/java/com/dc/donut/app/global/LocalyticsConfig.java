/*
 * Reports user actions as named analytics events through the session returned by
 * Providers.getLocalyticsSession. Each public static method builds its own string-to-string
 * attribute map from its arguments, the current auth token or a ThreadDao. Every public method
 * wraps its whole body in a try block and hands any exception to Crashlytics.logException, so a
 * failed lookup or tag is recorded but never reaches the caller, and that one event is dropped.
 * The constants are the event names and attribute keys, and isOwner is the helper shared by the
 * thread-related events. Only static final constants are kept, so no state carries between calls
 * and the methods can be called in any order.
 */
package com.dc.donut.app.global;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.utils.IOUtils;
import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.model.AuthToken;

import java.util.HashMap;
import java.util.Map;

public class LocalyticsConfig {

    /**
     * These strings go to tagEvent unchanged, so editing a value changes the name reported for
     * that event or attribute.
     */
    private static final String LOGIN_SCREEN = "LOGIN_SCREEN";
    private static final String DEVICE_ID = "DEVICE_ID";
    private static final String USER_ID = "USER_ID";
    private static final String LOGIN_PROVIDER = "LOGIN_PROVIDER";
    private static final String SIGN_IN = "SIGN_IN";
    private static final String LOGOUT_STAY = "LOGOUT_STAY";
    private static final String LOGOUT_BYE = "LOGOUT_BYE";
    private static final String TOP = "TOP";
    private static final String THREAD_SCORE = "THREAD_SCORE";
    private static final String DETAILS_FAVORITE = "DETAILS_FAVORITE";
    private static final String DETAILS_UNFAVORITE = "DETAILS_UNFAVORITE";
    private static final String DETAILS_MUTE = "DETAILS_MUTE";
    private static final String CAME_FROM_SCREEN = "CAME_FROM_SCREEN";
    private static final String DETAILS_UNMUTE = "DETAILS_UNMUTE";
    private static final String DETAILS_FLAG_OPEN = "DETAILS_FLAG_OPEN";
    private static final String DETAILS_FLAGGED = "DETAILS_FLAGGED";
    private static final String FLAG_REASON = "FLAG_REASON";
    private static final String DETAILS_OPEN = "DETAILS_OPEN";
    private static final String HAS_REPLIED = "HAS_REPLIED";
    private static final String IS_OWNER = "IS_OWNER";
    private static final String DETAILS_REPLY = "DETAILS_REPLY";
    private static final String REPLY_COUNT = "REPLY_COUNT";
    private static final String REPLY_CHAR_COUNT = "REPLY_CHAR_COUNT";
    private static final String DETAILS_POLL = "DETAILS_POLL";
    private static final String DETAILS_SCROLL_UP = "DETAILS_SCROLL_UP";
    private static final String DETAILS_SCROLL_DOWN = "DETAILS_SCROLL_DOWN";

    private static final String COMPOSE_SUCCESS = "COMPOSE_SUCCESS";
    private static final String OPTIONS_COUNT = "OPTIONS_COUNT";
    private static final String COMPOSE_SWITCH_TO_POLL = "COMPOSE_SWITCH_TO_POLL";
    private static final String COMPOSE_SWITCH_POLL_TO_NORMAL = "COMPOSE_SWITCH_POLL_TO_NORMAL";

    private static final String NAV_DRAWER_OPEN = "NAV_DRAWER_OPEN";
    private static final String NAV_DRAWER_SELECT = "NAV_DRAWER_SELECT";
    private static final String NAV_DRAWER_OPTION = "NAV_DRAWER_OPTION";

    private static final String NOTIF_SCREEN_OPEN = "NOTIF_SCREEN_OPEN";
    private static final String NOTIF_COUNT = "NOTIF_COUNT";
    private static final String ANY_CLICKED = "ANY_CLICKED";
    private static final String NOTIF_CLICKED = "NOTIF_CLICKED";
    private static final String IS_FAVORITE = "IS_FAVORITE";
    private static final String NOTIF_CLEAR_ALL = "NOTIF_CLEAR_ALL";

    private static final String GCM_COLLAPSE = "GCM_COLLAPSE";


    /**
     * Tags LOGIN_SCREEN with a DEVICE_ID attribute read from the telephony service, or the encoded
     * Build.SERIAL when getDeviceId returns null.
     */
    public static void loginScreen(Context context) {
        try {
            Map<String, String> attributes = new HashMap<>();
            // On Android, getDeviceId needs the phone-state permission and throws
            // SecurityException without it; that exception is caught below, so no LOGIN_SCREEN
            // event is tagged.
            TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tManager.getDeviceId();
            if(deviceId == null) {
                deviceId = IOUtils.encode(Build.SERIAL);
            }
            attributes.put(DEVICE_ID, deviceId);
            Providers.getLocalyticsSession(context).tagEvent(LOGIN_SCREEN, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The user id and provider come from the token of the provider passed in, not from
     * DonutAuthManager, and the event is reported as SIGN_IN with the provider's enum name.
     */
    public static void signUp(Context context, IAuthProvider provider) {
        try {
            Map<String, String> attributes = new HashMap<>();
            AuthToken authToken = provider.getAuthToken();
            attributes.put(USER_ID, authToken.getUserId());
            attributes.put(LOGIN_PROVIDER, authToken.getAuthProvider().name());
            Providers.getLocalyticsSession(context).tagEvent(SIGN_IN, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The user id is read from DonutAuthManager's current provider at call time, so a token must
     * still be present; a null provider, token or id throws inside the try and the event is
     * dropped.
     */
    public static void logoutStay(final Context context) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(USER_ID, DonutAuthManager.getAuthProvider(context).getAuthToken().getUserId());
            Providers.getLocalyticsSession(context).tagEvent(LOGOUT_STAY, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same lookup as logoutStay, differing only in the LOGOUT_BYE event name.
     */
    public static void logoutBye(final Context context) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(USER_ID, DonutAuthManager.getAuthProvider(context).getAuthToken().getUserId());
            Providers.getLocalyticsSession(context).tagEvent(LOGOUT_BYE, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Sends the thread's isPoll flag and its score, each converted with String.valueOf, so a score
     * of 12 becomes "12".
     */
    public static void detailsFavorite(final Context context, final ThreadDao thread) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(TOP, String.valueOf(thread.isPoll()));
            attributes.put(THREAD_SCORE, String.valueOf(thread.getScore()));
            Providers.getLocalyticsSession(context).tagEvent(DETAILS_FAVORITE, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same two attributes as detailsFavorite under the DETAILS_UNFAVORITE name.
     */
    public static void detailsUnfavorite(final Context context, final ThreadDao thread) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(TOP, String.valueOf(thread.isPoll()));
            attributes.put(THREAD_SCORE, String.valueOf(thread.getScore()));
            Providers.getLocalyticsSession(context).tagEvent(DETAILS_UNFAVORITE, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * cameFromScreen is stored as given; HashMap accepts a null value, so a null here is handed on
     * to tagEvent.
     */
    public static void detailsMute(final Context context, final String cameFromScreen) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(CAME_FROM_SCREEN, cameFromScreen);
            Providers.getLocalyticsSession(context).tagEvent(DETAILS_MUTE, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Uses the tagEvent overload without attributes, unlike detailsMute, which records the source
     * screen.
     */
    public static void detailsUnmute(final Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(DETAILS_UNMUTE);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void detailsFlagMenuOpen(final Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(DETAILS_FLAG_OPEN);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * flagReason is passed through unchanged as the FLAG_REASON attribute.
     */
    public static void detailsFlagged(final Context context, final String flagReason) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(FLAG_REASON, flagReason);
            Providers.getLocalyticsSession(context).tagEvent(DETAILS_FLAGGED, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Builds the fullest details event: poll flag, score, whether the user replied, ownership and
     * source screen. Because isOwner runs inside this try, a missing token or user id drops the
     * whole event, not just IS_OWNER.
     */
    public static void detailsOpen(final Context context, final ThreadDao thread, boolean hasReplied, String cameFromScreen) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(TOP, String.valueOf(thread.isPoll()));
            attributes.put(THREAD_SCORE, String.valueOf(thread.getScore()));
            attributes.put(HAS_REPLIED, String.valueOf(hasReplied));
            attributes.put(IS_OWNER, isOwner(context, thread));
            attributes.put(CAME_FROM_SCREEN, cameFromScreen);

            Providers.getLocalyticsSession(context).tagEvent(DETAILS_OPEN, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void detailsReply(final Context context, final ThreadDao thread, int replyCount, int replyCharCount) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(THREAD_SCORE, String.valueOf(thread.getScore()));
            attributes.put(IS_OWNER, isOwner(context, thread));
            // Integer division truncates toward zero: 27 replies send "2", 9 replies send "0", and
            // 130 characters send "13".
            attributes.put(REPLY_COUNT, String.valueOf(replyCount / 10)); //bucket every 10
            attributes.put(REPLY_CHAR_COUNT, String.valueOf(replyCharCount / 10)); //bucket every 10
            Providers.getLocalyticsSession(context).tagEvent(DETAILS_REPLY, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * Sends only the score and ownership; nothing about the poll's options or votes is included.
     */
    public static void detailsPoll(final Context context, final ThreadDao thread) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(THREAD_SCORE, String.valueOf(thread.getScore()));
            attributes.put(IS_OWNER, isOwner(context, thread));
            Providers.getLocalyticsSession(context).tagEvent(DETAILS_POLL, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    /**
     * Scroll-up and scroll-down clicks are separate events with no attributes.
     */
    public static void detailsListScrollUpClicked(final Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(DETAILS_SCROLL_UP);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void detailsListScrollDownClicked(final Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(DETAILS_SCROLL_DOWN);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Returns "true" or "false" as text by comparing the current user's id with the thread's
     * author id. It has no try of its own, so a null provider, token or user id throws
     * NullPointerException into the caller's catch. A null getFromUserId yields "false", because
     * equals(null) is false.
     */
    private static String isOwner(Context context, ThreadDao thread) {
        String userid = DonutAuthManager.getAuthProvider(context).getAuthToken().getUserId();
        return String.valueOf(userid.equals(thread.getFromUserId()));
    }

    /**
     * Reports the new thread's isPoll flag and the size of its poll option list, so an empty list
     * sends "0". If the list is null, the exception is logged and the event is dropped.
     */
    public static void composeSuccess(Context context, ThreadDao result) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(TOP, String.valueOf(result.isPoll()));
            attributes.put(OPTIONS_COUNT, String.valueOf(result.getPollOptions().size()));
            Providers.getLocalyticsSession(context).tagEvent(COMPOSE_SUCCESS, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The two compose switch events carry no attributes and record only the direction of the
     * toggle.
     */
    public static void composeSwitchToPoll(final Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(COMPOSE_SWITCH_TO_POLL);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void composeSwitchPollToNormal(final Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(COMPOSE_SWITCH_POLL_TO_NORMAL);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }


    public static void navDrawerOpen(final Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(NAV_DRAWER_OPEN);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The selected option label is sent unchanged, so its wording is whatever the caller passes.
     */
    public static void navDrawerOptionSelected(final Context context, final String selectedOption) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(NAV_DRAWER_OPTION, selectedOption);
            Providers.getLocalyticsSession(context).tagEvent(NAV_DRAWER_SELECT, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * The count is sent as text, e.g. 5 becomes "5", together with whether anything was clicked;
     * notificationClearAll sends the same two attributes.
     */
    public static void notificationScreenOpen(final Context context, final int notifCount, boolean anyClicked) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(NOTIF_COUNT, String.valueOf(notifCount));
            attributes.put(ANY_CLICKED, String.valueOf(anyClicked));
            Providers.getLocalyticsSession(context).tagEvent(NOTIF_SCREEN_OPEN, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * IS_FAVORITE is the string form of thread.contains("favorite"), and IS_OWNER comes from
     * isOwner, whose failures drop the whole event.
     */
    public static void notificationClicked(final Context context, final int notifCount, final ThreadDao thread) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(NOTIF_COUNT, String.valueOf(notifCount));
            attributes.put(IS_FAVORITE, String.valueOf(thread.contains("favorite")));
            attributes.put(IS_OWNER, isOwner(context, thread));
            Providers.getLocalyticsSession(context).tagEvent(NOTIF_CLICKED, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    public static void notificationClearAll(final Context context, final int notifCount, boolean anyClicked) {
        try {
            Map<String, String> attributes = new HashMap<>();
            attributes.put(NOTIF_COUNT, String.valueOf(notifCount));
            attributes.put(ANY_CLICKED, String.valueOf(anyClicked));
            Providers.getLocalyticsSession(context).tagEvent(NOTIF_CLEAR_ALL, attributes);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Event with no attributes, reported under GCM_COLLAPSE.
     */
    public static void gcmCollapsed(final Context context) {
        try {
            Providers.getLocalyticsSession(context).tagEvent(GCM_COLLAPSE);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

}
