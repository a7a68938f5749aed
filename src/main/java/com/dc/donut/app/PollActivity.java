/*
 * Shows the details screen for a poll thread. When threadDao is available at creation, the screen
 * builds one radio button per option in index order and shows the submit button only once an
 * option is checked. Submitting opens a user chooser, sends the response, favorites the thread if
 * it is not already a favorite, and logs analytics. Every setup rebuilds a pie chart of the
 * results. After the user has responded, the options are hidden and the message depends on whether
 * their vote matches the leading option. An opening count stored in shared preferences controls a
 * delayed showcase hint on the chart. None of the base class's list hooks are used by this screen.
 */
package com.dc.donut.app;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.app.global.LocalyticsConfig;
import com.dc.donut.app.showcase.DonutShowcaseView;
import com.dc.donut.app.showcase.ShowcaseViewIds;
import com.dc.donut.app.users.CustomUsersDisplay;
import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.client.inmessage.db.PollResponseDao;
import com.dc.donut.client.outmessage.IOutMessageProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.eazegraph.lib.charts.PieChart;
import org.eazegraph.lib.models.PieModel;

public class PollActivity extends DetailsActivityBase {

    private static final String TAG = PollActivity.class.getSimpleName();

    /**
     * Slice i takes colors[i], so indexing assumes there are no more than eight result entries.
     */
    private static final int[] colors = new int[]{
            R.color.donut_color_poll_result_1,
            R.color.donut_color_poll_result_2,
            R.color.donut_color_poll_result_3,
            R.color.donut_color_poll_result_4,
            R.color.donut_color_poll_result_5,
            R.color.donut_color_poll_result_6,
            R.color.donut_color_poll_result_7,
            R.color.donut_color_poll_result_8,
    };

    private IOutMessageProcessor outMessageProcessor;

    /**
     * A copy of the results that were last rendered, compared against the current results to
     * decide whether to replay the chart animation.
     */
    private Map<String, Integer> previousPollResult;
    private static final String POLL_OPENED_COUNT = "POLL_OPENED_COUNT";
    private TimerTask showcasePollSpinTimerTask;
    /**
     * Stays -1 until onStart reads the stored count, which keeps the showcase condition false
     * before then.
     */
    private int pollOpenedCount = -1;
    private DonutShowcaseView pollSpinShowcaseView;

    @Override
    protected int getLayout() {
        return R.layout.poll_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        outMessageProcessor = Providers.getOutMessageProcessor(context);

        // The UI is set up here only when threadDao is non-null.
        if (null != threadDao) {
            setupUiElements(true);
        }
    }

    private void showcasePollSpin() {
        // Schedules the hint only from the 3rd through the 19th opening, once global state is
        // ready, and only if no hint view exists and no task has been created. The task field is
        // cancelled in onStop but never cleared, so each activity instance schedules the hint at
        // most once.
        if (pollOpenedCount >= 3 && pollOpenedCount < 20 && globalStateReady && null == pollSpinShowcaseView && null == showcasePollSpinTimerTask) {
            showcasePollSpinTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's thread, so creating the showcase view is
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pollSpinShowcaseView = DonutShowcaseView.create(showcaseViews, PollActivity.this, ShowcaseViewIds.POLL_SPIN_ID, R.id.details_poll_piechart);
                        }
                    });
                }
            };

            new Timer().schedule(showcasePollSpinTimerTask, 5000);
        }
    }

    @Override
    protected void setupUiElements(boolean onCreation) {

        final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.pollRadioGroup);

        final PieChart pollResultView = (PieChart) findViewById(R.id.details_poll_piechart);
        final TextView pollMessageFooter = (TextView) findViewById(R.id.poll_message_footer);
        final TextView pollMessageView = (TextView) findViewById(R.id.poll_message);

        // A null response sends the screen into the "not yet voted" branch below.
        final PollResponseDao pollResponseDao = pollResponseManager.get(threadId);

        final Button pollResponseSubmitButton = (Button) findViewById(R.id.pollResponseSubmitButton);

        // Radio buttons are built only on creation; later setups reuse the existing ones and keep
        // their checked state.
        if (onCreation) {
            createRadioButtons(radioGroup, pollResponseSubmitButton);
        }

        // The submit button is shown only if an option is already checked, for example when setup
        // runs again after the user picked one.
        UiHelper.setVisibility(pollResponseSubmitButton, null != getSelectedOption(radioGroup));

        pollResponseSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is read at click time, so the option sent is whatever is checked
                // at that moment.
                final String text = getSelectedOption(radioGroup);
                if (null != text) {
                    CustomUsersDisplay.displayChooser(context, getLayoutInflater(), new CustomUsersDisplay.Callback() {
                        @Override
                        public void call(IAuthProvider authProvider) {
                            outMessageProcessor.pollResponse(threadId, text, authProvider);

                            // if the thread is not favorite yet, make it favorite on this action
                            if (!threadDao.contains("favorite")) {
                                outMessageProcessor.favorite(threadId, authProvider);
                            }

                            LocalyticsConfig.detailsPoll(context, threadDao);
                        }
                    });
                }
            }
        });

        pollResultView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (pollSpinShowcaseView != null) {
                    pollSpinShowcaseView.hide();
                }
                // Returning false lets the chart still handle the touch after the hint is hidden.
                return false;
            }
        });

        // The chart is rebuilt in both branches, even when it is about to be hidden.
        String maxVotesOption = configurePollResult(pollResultView);

        if (pollResponseDao == null) {
            pollResultView.setVisibility(View.GONE);
            pollMessageFooter.setVisibility(View.GONE);
            // The message is formatted with the number of result entries.
            pollMessageView.setText(String.format(getResources().getString(R.string.poll_message_to_poll), threadDao.getPollResult().size()));
        } else {
            pollResultView.setVisibility(View.VISIBLE);
            pollMessageFooter.setVisibility(View.VISIBLE);
            // The comparison uses the option configurePollResult returned. When votes are tied,
            // that is the last tied entry in iteration order.
            if (pollResponseDao.getVotedOption().equals(maxVotesOption)) {
                pollMessageView.setText(R.string.poll_message_after_polled_winning);
            } else {
                pollMessageView.setText(R.string.poll_message_after_polled_normal);
            }
            hideRadioGroup(radioGroup);
            pollResponseSubmitButton.setVisibility(View.GONE);
            findViewById(R.id.poll_options_scroll_shadow_top).setVisibility(View.GONE);
            findViewById(R.id.poll_options_scroll_shadow_bottom).setVisibility(View.GONE);

            // Map.equals compares contents. On the first setup previousPollResult is null, so the
            // chart always animates then.
            if (!threadDao.getPollResult().equals(previousPollResult)) {
                pollResultView.startAnimation();
            }

            // The entries are copied into a new map, so the snapshot reflects these counts as they
            // are now.
            previousPollResult = new HashMap<>();
            for (Map.Entry<String, Integer> entry : threadDao.getPollResult().entrySet()) {
                previousPollResult.put(entry.getKey(), entry.getValue());
            }

        }


    }

    private String configurePollResult(PieChart pollResultView) {
        int currentIndex = 0;
        int maxIndex = 0;
        String maxOption = null;
        int max = 0;

        pollResultView.clearChart();

        for (Map.Entry<String, Integer> entry : threadDao.getPollResult().entrySet()) {
            // Because the test is <=, a later entry wins a tie. For example, with A=3 then B=3, B
            // becomes the maximum at index 1. Since max starts at 0, even an entry with zero votes
            // sets maxOption. An empty map returns null and leaves index 0.
            if (max <= entry.getValue()) {
                maxIndex = currentIndex;
                max = entry.getValue();
                maxOption = entry.getKey();
            }

            pollResultView.addPieSlice(new PieModel(entry.getKey(), entry.getValue(), getResources().getColor(PollActivity.colors[currentIndex])));
            currentIndex++;
        }
        // The chart is turned to the slice with the most votes.
        pollResultView.setCurrentItem(maxIndex);

        return maxOption;
    }

    private void createRadioButtons(RadioGroup radioGroup, Button pollResponseSubmitButton) {
        // Option values are positions. For example, {"Yes":0, "No":1} places "Yes" first. The
        // values must be distinct and run from 0 to size-1, or an index is out of range or a slot
        // is left null.
        RadioButton[] radioButtons = new RadioButton[threadDao.getPollOptions().size()];

        for (Map.Entry<String, Integer> entry : threadDao.getPollOptions().entrySet()) {
            radioButtons[entry.getValue()] = createRadioButton(radioGroup, entry.getKey(), pollResponseSubmitButton);
        }

        for (RadioButton radioButton : radioButtons) {
            radioGroup.addView(radioButton);
        }
    }

    private RadioButton createRadioButton(RadioGroup radioGroup, String option, final Button pollResponseSubmitButton) {
        RadioButton radioButton = (RadioButton) getLayoutInflater().inflate(R.layout.radio_button, radioGroup, false);
        radioButton.setText(option);
        radioButton.setChecked(false);

        radioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any click on an option reveals the submit button.
                UiHelper.setVisibility(pollResponseSubmitButton, true);
            }
        });

        return radioButton;
    }

    /**
     * Only RadioButton children are hidden; any other child views keep their visibility.
     */
    private void hideRadioGroup(RadioGroup radioGroup) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View child = radioGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                child.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the text of the first checked radio button, or null if none is checked.
     */
    private String getSelectedOption(RadioGroup radioGroup) {
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            View child = radioGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton radioButton = (RadioButton) child;
                if (radioButton.isChecked()) {
                    return radioButton.getText().toString();
                }
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The count is incremented before the showcase check, so the third opening already
        // qualifies.
        incrementPollOpenedCount();
        showcasePollSpin();
    }

    @Override
    protected void onStop() {
        // Cancelling stops the hint from appearing if the five-second delay has not yet elapsed.
        if (showcasePollSpinTimerTask != null) {
            showcasePollSpinTimerTask.cancel();
        }
        super.onStop();
    }

    private void incrementPollOpenedCount() {
        SharedPreferences sharedPreferences = GlobalInitializer.getPreferences(context);
        pollOpenedCount = sharedPreferences.getInt(POLL_OPENED_COUNT, 0);
        pollOpenedCount++;
        // apply() persists the incremented count asynchronously.
        sharedPreferences.edit().putInt(POLL_OPENED_COUNT, pollOpenedCount).apply();
    }

    @Override
    protected SimpleCursorAdapter cursorAdapter() {
        // This screen has no list, so the list-related base hooks either throw or return null.
        throw new UnsupportedOperationException();
    }

    @Override
    protected Cursor cursor() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected AbsListView listView() {
        return null;
    }

    @Override
    protected TextView emptyView() {
        return null;
    }

    @Override
    protected int emptyViewText() {
        throw new UnsupportedOperationException();
    }

}
