/*
 * Shows one thread's replies in a list filled from the local reply store, lets the user post
 * replies, and fetches the thread's message history each time the screen starts. onCreate gets its
 * collaborators from Providers, builds the row adapter and the reply input, then starts the
 * loader. The base class gets the adapter, cursor, list and empty view through the overridden
 * accessor methods. On each start, pollMessages asks the message poller for history, then compares
 * the stored reply count with the count the thread expects, re-polling once if they differ. Hints
 * for the favorite button and mute icon are each created at most once per activity and hidden when
 * the user uses those controls.
 */
package com.dc.donut.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.data.replies.SqliteThreadReplyManager;
import com.dc.donut.app.data.replies.ThreadReplyProvider;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.app.global.LocalyticsConfig;
import com.dc.donut.app.images.CircularImageTransformation;
import com.dc.donut.app.images.UserInfoManager;
import com.dc.donut.app.inmessage.IMessagePoller;
import com.dc.donut.app.showcase.DonutShowcaseView;
import com.dc.donut.app.showcase.ShowcaseViewIds;
import com.dc.donut.app.users.CustomUsersDisplay;
import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.inmessage.db.ThreadPollHistoryManager;
import com.dc.donut.client.inmessage.db.ThreadReplyDao;
import com.dc.donut.client.outmessage.IOutMessageProcessor;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.pubnub.api.Callback;
import com.pubnub.api.PubnubError;
import com.squareup.picasso.Picasso;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import github.ankushsachdeva.emojicon.EmojiconEditText;

public class DetailsActivity extends DetailsActivityBase {
    private static final String TAG = DetailsActivity.class.getSimpleName();
    /**
     * Identifies this screen's loader in the initLoader call in onCreate.
     */
    private static final int LOADER_ID = 2;
    /**
     * Passed to ReplyTextButtonWrapper as the maximum reply length in characters.
     */
    private static final int REPLY_CHAR_LIMIT = 314;
    /**
     * Preferences key that counts how many times any details screen has started, kept across
     * launches.
     */
    private static final String DETAILS_OPENED_COUNT = "DETAILS_OPENED_COUNT";

    private IOutMessageProcessor outMessageProcessor;
    private IMessagePoller messagePoller;
    private SimpleCursorAdapter cursorAdapter;
    private ListView listView;
    private TextView emptyView;
    private SmoothProgressBar progressBar;
    private ThreadPollHistoryManager pollHistoryManager;
    private ThreadReplyProvider threadReplyManager;
    private DonutShowcaseView muteIconShowcaseView;
    private DonutShowcaseView autoFavoriteButtonShowcaseView;
    private DonutShowcaseView favoriteButtonShowcaseView;

    /**
     * Counts re-polls caused by a reply count mismatch; this class only ever increments it, so
     * each activity instance retries at most once.
     */
    private int pollMessagesRetryCount = 0;
    /**
     * String resource returned by emptyViewText(); showProgressBar and hideProgressBar switch it
     * between the fetching and no-replies messages.
     */
    private int emptyViewText = R.string.no_replies_message;
    /**
     * Stays -1 until incrementDetailsOpenedCount runs in onStart, so the favorite hint check fails
     * before the first start.
     */
    private int detailsOpenedCount = -1;

    @Override
    protected int getLayout() {
        return R.layout.details_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.outMessageProcessor = Providers.getOutMessageProcessor(context);
        this.threadReplyManager = Providers.getThreadReplyManager(context);
        this.pollHistoryManager = Providers.getThreadPollHistoryManager(context);
        this.messagePoller = Providers.getMessagePoller(context);
        setupListAdapter();
        setupTextButtonPair();
        progressBar = (SmoothProgressBar) findViewById(R.id.details_progress_bar);
        // The loader starts last, with this activity as its callbacks, so the adapter, list view,
        // empty view and progress bar already exist when loading begins.
        getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    }

    private void showcaseFavoriteButton() {
        // The hint only shows on the 3rd through 49th opening, e.g. a count of 3 qualifies and 50
        // does not, and only for threads that are not yet favorites; the null check keeps it to
        // one hint per activity.
        if (detailsOpenedCount >= 3
                && detailsOpenedCount < 50
                && globalStateReady
                && !isFavorite()
                && favoriteButtonShowcaseView == null
                ) {
            favoriteButtonShowcaseView = DonutShowcaseView.create(showcaseViews, this, ShowcaseViewIds.FAVORITE_BUTTON_ID, R.id.favoriteToggleButton);
        }
    }

    private void showcaseAutoFavoriteButton() {
        // Runs after a reply is sent, which also auto-favorites the thread, so its only condition
        // is that the hint was not created yet.
        if (autoFavoriteButtonShowcaseView == null) {
            autoFavoriteButtonShowcaseView = DonutShowcaseView.create(showcaseViews, this, ShowcaseViewIds.AUTO_FAVORITE_BUTTON_ID, R.id.favoriteToggleButton);
        }
    }

    private void showcaseMuteIcon() {
        if (globalStateReady && muteIconShowcaseView == null) {
            // The target point is the window's top-right corner: x is the full decor width and y
            // is 0; the PreCondition holds the hint back until the mute menu item exists and is
            // visible.
            int xValue = getWindow().getDecorView().getWidth();
            muteIconShowcaseView = DonutShowcaseView.create(showcaseViews, this, ShowcaseViewIds.MUTE_ICON_ID, new PointTarget(xValue, 0), new DonutShowcaseView.PreCondition() {
                @Override
                public boolean shouldShow() {
                    return muteMenuItem != null && muteMenuItem.isVisible();
                }
            });
        }
    }

    @Override
    protected void favoriteClicked() {
        // Both hints point at the favorite toggle, so using it dismisses whichever of them was
        // created.
        super.favoriteClicked();
        if (favoriteButtonShowcaseView != null) {
            favoriteButtonShowcaseView.hide();
        }
        if (autoFavoriteButtonShowcaseView != null) {
            autoFavoriteButtonShowcaseView.hide();
        }
    }

    @Override
    protected void muteMenuItemShown() {
        super.muteMenuItemShown();
        showcaseMuteIcon();
    }

    @Override
    protected void muteClicked() {
        super.muteClicked();
        if (muteIconShowcaseView != null) {
            muteIconShowcaseView.hide();
        }
    }

    /**
     * The wrapper ties together the text field, send button, character counter and emoji keyboard
     * toggle, and calls action with the entered text.
     */
    private void setupTextButtonPair() {
        new ReplyTextButtonWrapper((EmojiconEditText) findViewById(R.id.replyText),
                (Button) findViewById(R.id.replyButton),
                (TextView) findViewById(R.id.charCountView),
                this,
                (ToggleButton) findViewById(R.id.keyboardToggle),
                REPLY_CHAR_LIMIT,
                context) {
            @Override
            protected void action(final String text) {
                // The user first picks which identity to post as; the reply and the auto-favorite
                // are both sent with the chosen auth provider.
                CustomUsersDisplay.displayChooser(DetailsActivity.this.context, DetailsActivity.this.getLayoutInflater(), new CustomUsersDisplay.Callback() {
                    @Override
                    public void call(IAuthProvider authProvider) {
                        outMessageProcessor.reply(threadId,
                                text,
                                DonutLocationManager.getLocation(DetailsActivity.this.context),
                                authProvider);
                        // Replying auto-favorites the thread unless threadDao already contains
                        // "favorite", and then shows the hint about that behavior.
                        if (!threadDao.contains("favorite")) {
                            outMessageProcessor.favorite(threadId, authProvider);
                        }
                        LocalyticsConfig.detailsReply(DetailsActivity.this.context, threadDao, threadDao.getReplyCount(), text.length());
                        showcaseAutoFavoriteButton();
                        // The input is cleared only inside the chooser callback, after the reply
                        // has been passed to the out-message processor.
                        clear();
                    }
                });
            }
        };
    }

    private void setupListAdapter() {
        // With an empty column array and null view ids nothing binds automatically, so bindView
        // converts each row's cursor to a ThreadReplyDao and fills it through populateReplyRow.
        cursorAdapter = new SimpleCursorAdapter(context, R.layout.replies_row, null, new String[]{}, null, 0) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ThreadReplyDao replyDao = SqliteThreadReplyManager.transform(cursor);
                populateReplyRow(view, replyDao, context);
            }
        };
        this.listView = (ListView) DetailsActivity.this.findViewById(R.id.details_list);
        emptyView = (TextView) findViewById(R.id.repliesEmptyView);
        // Inflated on its own and given an explicit height from replies_list_header_height, then
        // passed to the scroll buttons wrapper along with the list and adapter.
        View headerView = getLayoutInflater().inflate(R.layout.details_top_map, null);
        final ImageButton scrollToStartButton = (ImageButton) findViewById(R.id.scroll_to_start_button);
        final ImageButton scrollToEndButton = (ImageButton) findViewById(R.id.scroll_to_end_button);

        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.replies_list_header_height)));
        new ListViewScrollButtonsWrapper(this.context,
                this,
                listView,
                scrollToStartButton,
                scrollToEndButton,
                cursorAdapter, null, null, headerView);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Rows with no cursor, such as a header, return null here; returning false leaves
                // the long press unhandled.
                Cursor cursor = ((Cursor) listView.getAdapter().getItem(position));
                if (cursor == null) {
                    return false;
                }

                ThreadReplyDao replyDao = SqliteThreadReplyManager.transform(cursor);
                // The long press opens the flag menu for the pressed reply's id.
                displayFlagMenu(true, replyDao.getReplyId());
                return true;
            }
        });

        scrollToStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.smoothScrollToPosition(0);
                LocalyticsConfig.detailsListScrollUpClicked(context);
            }
        });

        scrollToEndButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.smoothScrollToPosition(listView.getAdapter().getCount());
                LocalyticsConfig.detailsListScrollDownClicked(context);
            }
        });
    }

    @Override
    protected void setupUiElements(boolean onCreation) {

    }

    @Override
    protected SimpleCursorAdapter cursorAdapter() {
        return cursorAdapter;
    }

    @Override
    protected Cursor cursor() {
        // Queries the local store for all replies of the current thread.
        return threadReplyManager.getReplies(threadId);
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
        return emptyViewText;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Order matters: the opening count must be incremented before showcaseFavoriteButton reads
        // it.
        pollMessages();
        incrementDetailsOpenedCount();
        showcaseFavoriteButton();
    }

    private void incrementDetailsOpenedCount() {
        SharedPreferences preferences = GlobalInitializer.getPreferences(context);
        // Read, add one, write back; for example a stored 2 becomes 3, the first value at which
        // the favorite hint can appear. apply() writes to disk in the background.
        detailsOpenedCount = preferences.getInt(DETAILS_OPENED_COUNT, 0);
        detailsOpenedCount++;
        preferences.edit()
                .putInt(DETAILS_OPENED_COUNT, detailsOpenedCount)
                .apply();
    }

    private void pollMessages() {
        // The first callback hides the progress bar on both success and error; errors also show a
        // toast, posted to the UI thread because the callback may run elsewhere.
        showProgressBar();
        messagePoller.history(threadId, new Callback() {
                    @Override
                    public void successCallback(String s, Object o) {
                        hideProgressBar();
                    }

                    @Override
                    public void errorCallback(String s, PubnubError pubnubError) {
                        hideProgressBar();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                UiHelper.displayShortToast(R.string.replies_fetch_error_msg, context);
                            }
                        });
                    }
                },
                new Callback() {
                    @Override
                    public void successCallback(String channel, Object response) {
                        // The second callback checks the stored replies against the thread's reply
                        // count; an expected count of zero or less skips the check, which also
                        // avoids dividing by zero below.
                        int expectedCount = threadDao.getReplyCount();
                        if (expectedCount <= 0) {
                            return;
                        }
                        int actualCount;
                        try (Cursor cursor = threadReplyManager.getReplies(channel)) {
                            actualCount = cursor.getCount();
                        }

                        // Relative difference in percent, e.g. expected 20 and actual 17 gives 15,
                        // which triggers the branch, while 20 and 19 gives 5, which is accepted.
                        double diffPercent = 100d * Math.abs(expectedCount - actualCount) / expectedCount;

                        if (diffPercent > 10d) {
                            // Clears the channel's poll history record; the first mismatch raises
                            // the retry count to 1 and polls again, and a second raises it to 2,
                            // which logs a non-fatal report with the latest heartbeat and, if the
                            // store holds more replies than expected, raises the subscribed
                            // thread's stored count to the actual count.
                            pollHistoryManager.delete(channel);
                            pollMessagesRetryCount++;
                            if (pollMessagesRetryCount < 2) {
                                pollMessages();
                            } else {
                                long latestHeartbeat = pollHistoryManager.get(channel);
                                Crashlytics.logException(new IllegalArgumentException(String.format("channel: %s, latestHeartbeat: %s, expectedCount: %s, actualCount: %s",
                                        channel, latestHeartbeat, expectedCount, actualCount)));
                                if (expectedCount < actualCount) {
                                    subscribedThreadManager.updateReplyCount(threadId, actualCount);
                                }
                            }
                        }
                    }
                }
        );
    }

    private void showProgressBar() {
        // Posted to the UI thread because pollMessages can be re-entered from a poller callback.
        runOnUiThread(new Runnable() {
            public void run() {
                emptyView.setText(R.string.fetching_replies_message);
                emptyViewText = R.string.fetching_replies_message;
                progressBar.progressiveStart();
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    private void hideProgressBar() {
        runOnUiThread(new Runnable() {
            public void run() {
                // A list count above 1 is taken to mean replies are showing, so the empty text is
                // blanked; a count of 0 or 1 shows the no-replies message.
                if (listView.getCount() > 1) {
                    emptyView.setText("");
                } else {
                    emptyView.setText(R.string.no_replies_message);
                }
                // Reset on every hide so the text returned through emptyViewText() no longer says
                // replies are being fetched.
                emptyViewText = R.string.no_replies_message;
                progressBar.progressiveStop();
                progressBar.setVisibility(View.GONE);

            }
        });
    }

    /**
     * Static; it fills one reply row and uses only the given view, reply and context, not activity
     * state.
     */
    private static void populateReplyRow(View view, ThreadReplyDao replyDao, Context context) {
        Picasso picasso = Providers.getPicasso(context);
        // The avatar is cropped to a circle; the same placeholder shows while loading and when
        // loading fails.
        picasso.load(Uri.parse(UserInfoManager.getImageUrl(replyDao.getFromUser())))
                .transform(new CircularImageTransformation(context))
                .placeholder(R.drawable.donut_image_user_placeholder)
                .error(R.drawable.donut_image_user_placeholder)
                .into((ImageView) view.findViewById(R.id.profile_image));

        TextView thread = (TextView) view.findViewById(R.id.thread_start_text);
        thread.setText(replyDao.getMsgText());

        TextView userView = (TextView) view.findViewById(R.id.from_user_name);
        userView.setText(replyDao.getFromUser().getUserName());

        ImageView sendStatus = (ImageView) view.findViewById(R.id.send_status);
        // The status icon shows only on the current user's own replies: a sending status shows the
        // waiting icon, and any other status shows the confirmation icon.
        String currentUserId = DonutAuthManager.getAuthProvider(context).getAuthToken().getUserId();
        if (!currentUserId.equals(replyDao.getFromUserId())) {
            sendStatus.setVisibility(View.GONE);
        } else {
            sendStatus.setVisibility(View.VISIBLE);
            if (replyDao.getSendStatus() == SendStatus.sending) {
                picasso.load(R.drawable.donut_message_sent_waiting)
                        .into(sendStatus);
            } else {
                picasso.load(R.drawable.donut_message_sent_confirmation)
                        .into(sendStatus);
            }
        }

        // UiHelper formats the reply's creation time for the timestamp view.
        CharSequence timestamp = UiHelper.getTimeString(replyDao.getCreatedOn());
        TextView timeView = (TextView) view.findViewById(R.id.timestamp);
        timeView.setText(timestamp);
    }
}
