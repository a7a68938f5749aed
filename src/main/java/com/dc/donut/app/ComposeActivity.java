/*
 * Screen for writing a new thread, optionally as a poll, and sending it with the current location
 * and an optional nearby place. Text entry and sending go through a ComposeTextButtonWrapper
 * subclass. Its action checks the length, gathers poll options from the visible option fields,
 * asks the user to choose an identity through CustomUsersDisplay, then builds the thread with the
 * out-message processor and opens its details. A loader fills the places adapter in the
 * background, starting from a loading cursor set in onCreate. onStart bumps a stored open count
 * that decides whether the poll button gets a showcase hint.
 */
package com.dc.donut.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dc.donut.app.data.common.CustomCursorLoader;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.data.thread.SqliteSubscribedThreadManager;
import com.dc.donut.app.data.thread.SubscribedThreadProvider;
import com.dc.donut.app.global.DonutLocationManager;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.app.global.LocalyticsConfig;
import com.dc.donut.app.location.GetPlacesTask;
import com.dc.donut.app.showcase.DonutShowcaseView;
import com.dc.donut.app.showcase.ShowcaseViewIds;
import com.dc.donut.app.users.CustomUsersDisplay;
import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.client.inmessage.DataTransformer;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.client.outmessage.IOutMessageProcessor;
import com.dc.donut.model.Location;

import github.ankushsachdeva.emojicon.EmojiconEditText;

import java.util.HashMap;
import java.util.Map;

public class ComposeActivity extends DonutBaseActivity implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The only loader this activity runs, so onCreateLoader ignores the id it is given.
     */
    private static final int PLACES_LOADER_ID = 1;

    private static final String TAG = ComposeActivity.class.getSimpleName();
    /**
     * Preference key holding how many times compose has started, kept across launches and bumped
     * in incrementOpenedCount.
     */
    private static final String COMPOSE_OPENED_COUNT = "COMPOSE_OPENED_COUNT";
    /**
     * Passed to the wrapper for the remaining-character display and checked again in action.
     */
    private static final int THREAD_UPPER_CHAR_LIMIT = 160;
    /**
     * Trimmed texts shorter than this are rejected; a 7-character text shows the too-short toast
     * and nothing is sent.
     */
    private static final int THREAD_LOWER_CHAR_LIMIT = 8;
    private Context context;

    private IOutMessageProcessor outMessageProcessor;
    private SubscribedThreadProvider subscribedThreadManager;
    private ComposeTextButtonWrapper textButtonWrapper;
    private EditText[] pollFields;
    private ToggleButton makePollButton;

    private Spinner placesSpinner;
    private SimpleCursorAdapter placesCursorAdapter;

    /**
     * Stays -1 until onStart reads the stored count; the showcase check needs at least 2, so -1
     * never shows the hint.
     */
    private int composeOpenedCount = -1;
    /**
     * Created at most once per activity instance; clicking the poll button hides it.
     */
    private DonutShowcaseView makePollButtonShowcaseView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.compose_activity);

        context = this;
        outMessageProcessor = Providers.getOutMessageProcessor(context);
        subscribedThreadManager = Providers
                .getSubscribedThreadManager(context);
        // setupPlacesSpinner must run here so the adapter exists before onCreateOptionsMenu
        // attaches it and before the loader delivers a cursor.
        setupTextButtonPair();
        setupMakePollButton();
        setupPlacesSpinner();

        // If the base activity's shared state is not ready, the screen closes at once and the
        // places loader is never started.
        if (!globalStateReady) {
            finish();
        } else {
            // restartLoader drops any earlier loader with this id, so places are queried again for
            // the current location each time the activity is created.
            getSupportLoaderManager().restartLoader(PLACES_LOADER_ID, null,
                    this);
        }
    }

    /**
     * Shows the hint only from the 2nd through the 9th opening, and only while the user owns no
     * poll thread; on the 10th opening the count check fails and nothing is shown.
     */
    private void showcaseMakePollButton() {
        if (composeOpenedCount >= 2 && composeOpenedCount < 10) {
            if (globalStateReady) {
                if (!anyPollCreated()) {
                    if (makePollButtonShowcaseView == null) {
                        makePollButtonShowcaseView = DonutShowcaseView.create(
                                showcaseViews, this,
                                ShowcaseViewIds.MAKE_POLL_BUTTON_ID,
                                R.id.make_poll_button);
                    }
                }
            }
        }
    }

    /**
     * Walks the threads for "owner" row by row, converting each to a ThreadDao, and stops at the
     * first poll; try-with-resources closes the cursor on the early return too. An empty cursor
     * gives false.
     */
    private boolean anyPollCreated() {
        try (Cursor cursor = subscribedThreadManager
                .getAllThreads("owner")) {

            ThreadDao thread;

            while (cursor.moveToNext()) {
                thread = SqliteSubscribedThreadManager
                        .transformToThreadDao(cursor);

                if (thread.isPoll()) {
                    return true;
                }
            }
        }

        return false;
    }

    private void setupMakePollButton() {
        // Option fields in display order; the order matters because each field's watcher reveals
        // the one at the next index.
        pollFields = new EditText[] {
                (EditText) findViewById(R.id.poll_option_1),
                (EditText) findViewById(R.id.poll_option_2),
                (EditText) findViewById(R.id.poll_option_3),
                (EditText) findViewById(R.id.poll_option_4),
                (EditText) findViewById(R.id.poll_option_5),
                (EditText) findViewById(R.id.poll_option_6),
                (EditText) findViewById(R.id.poll_option_7),
                (EditText) findViewById(R.id.poll_option_8) };

        // The watchers index into pollFields, so the array must be filled first.
        setupPollOptionField();

        final TextView textView = (TextView) findViewById(R.id.makePollText);

        makePollButton = (ToggleButton) findViewById(R.id.make_poll_button);
        makePollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle has already flipped by the time onClick runs, so isChecked gives the
                // new state.
                if (makePollButton.isChecked()) {
                    showPollOptions();
                    pollFields[0].requestFocus();
                    LocalyticsConfig.composeSwitchToPoll(context);
                    textView.setText(R.string.make_poll_text_made);
                } else {
                    hideOptions();
                    LocalyticsConfig.composeSwitchPollToNormal(context);
                    textView.setText(R.string.make_poll_text);
                }
                if (makePollButtonShowcaseView != null) {
                    makePollButtonShowcaseView.hide();
                }
            }
        });

        // Options start hidden to match the unchecked toggle.
        hideOptions();
    }

    /**
     * Always shows the first field plus any later field that still holds text, so options typed
     * before the toggle was turned off come back.
     */
    private void showPollOptions() {
        pollFields[0].setVisibility(View.VISIBLE);
        for (EditText editText : pollFields) {
            if (!editText.getText().toString().isEmpty()) {
                editText.setVisibility(View.VISIBLE);
            }
        }
    }

    private void hideOptions() {
        for (EditText editText : pollFields) {
            editText.setVisibility(View.GONE);
        }
    }

    private void setupPollOptionField() {
        // Stops before the last field because each watcher targets pollFields[current + 1], and
        // the last field has no successor.
        for (int i = 0; i < pollFields.length - 1; i++) {
            EditText editText = pollFields[i];

            final int current = i;
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {

                    EditText next = pollFields[current + 1];

                    // Non-blank text reveals the next field. Blank text hides the next field only
                    // if it is blank too, so a filled option is never hidden by clearing the one
                    // before it: clearing option 2 while option 3 holds "blue" leaves option 3
                    // visible.
                    if (!s.toString().trim().isEmpty()) {
                        if (next.getVisibility() != View.VISIBLE) {
                            next.setVisibility(View.VISIBLE);
                        }
                    } else {
                        String nextText = next.getText().toString().trim();
                        if (nextText.isEmpty()
                                && next.getVisibility() != View.GONE) {
                            next.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        EditText lastOptionText = pollFields[pollFields.length - 1];
        lastOptionText.setHint(R.string.compose_poll_hint_last_option);
        // The last field offers Done, which moves focus back to the thread text instead of to
        // another option.
        lastOptionText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        lastOptionText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                            KeyEvent event) {
                        boolean actionConsumed = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            findViewById(R.id.newThreadText).requestFocus();
                            actionConsumed = true;
                        }
                        return actionConsumed;
                    }
                });

        pollFields[0].setHint(R.string.compose_poll_hint_first_option);
    }

    /**
     * No send button and no emoji toggle are given, so sending comes only from the keyboard's send
     * action or the send menu item.
     */
    private void setupTextButtonPair() {
        textButtonWrapper = new ComposeTextButtonWrapper(
                (EmojiconEditText) findViewById(R.id.newThreadText), null,
                (TextView) findViewById(R.id.charCountView), this, null,
                THREAD_UPPER_CHAR_LIMIT) {
            @Override
            protected void action(final String text) {
                // The text arrives already trimmed by click(), so surrounding spaces do not count
                // toward either limit.
                if (text.length() < THREAD_LOWER_CHAR_LIMIT) {
                    UiHelper.displayShortToast(
                            R.string.new_thread_too_short_msg, context);
                } else if (text.length() > THREAD_UPPER_CHAR_LIMIT) {
                    UiHelper.displayShortToast(
                            R.string.new_thread_too_long_msg, context);
                } else {
                    final Map<String, Integer> pollOptions = new HashMap<>();
                    // Maps option text to its index; i counts only accepted options, so the
                    // indexes stay dense.
                    int i = 0;
                    if (makePollButton.isChecked()) {
                        for (EditText editText : pollFields) {
                            // Hidden fields are skipped even if they hold text. Blanks and repeats
                            // are dropped, with a repeat keeping its first index: fields "a", "",
                            // "b", "a" give {a=0, b=1}.
                            if (editText.getVisibility() == View.VISIBLE) {
                                String option = editText.getText().toString().trim();
                                if (!option.isEmpty()) {
                                    if (!pollOptions.containsKey(option)) {
                                        pollOptions.put(option, i++);
                                    }
                                }
                            }
                        }
                    }
                    // A poll needs at least two distinct options; with fewer, a toast appears and
                    // nothing is sent. A normal thread sends an empty map.
                    if (makePollButton.isChecked() && pollOptions.size() < 2) {
                        UiHelper.displayShortToast(
                                R.string.make_poll_alert_message, context);
                    } else {
                        // The thread is sent only after the user picks an identity in the chooser,
                        // whose auth provider the callback receives.
                        CustomUsersDisplay.displayChooser(context,
                                getLayoutInflater(), new CustomUsersDisplay.Callback() {
                                    @Override
                                    public void call(IAuthProvider authProvider) {

                                        Location location = DonutLocationManager
                                                .getLocation(context);
                                        // If the selected spinner row turns into a place, its
                                        // address replaces the one on the current location.
                                        GetPlacesTask.DonutPlacesObject donutPlacesObject = GetPlacesTask
                                                .transform(
                                                        (Cursor) placesSpinner
                                                                .getSelectedItem(),
                                                        false);
                                        if (donutPlacesObject != null) {
                                            location.setAddress(donutPlacesObject
                                                    .toAddress());
                                        }

                                        // The result of newThread is turned into a ThreadDao,
                                        // which opens the details screen and goes into the
                                        // analytics event.
                                        ThreadDao threadDao = DataTransformer
                                                .transform(outMessageProcessor
                                                        .newThread(text,
                                                                location,
                                                                pollOptions,
                                                                authProvider),
                                                        null);

                                        DetailsActivityInvoker.invoke(ComposeActivity.this,
                                                threadDao);

                                        LocalyticsConfig.composeSuccess(context,
                                                threadDao);
                                        finish();
                                        // Empties the text field and hides the keyboard after the
                                        // thread is sent.
                                        clear();
                                    }
                                });

                    }
                }
            }
        };
    }

    private void setupPlacesSpinner() {
        // The adapter maps no columns because bindView fills the row text itself from each cursor
        // row.
        placesCursorAdapter = new SimpleCursorAdapter(context,
                R.layout.places_spinner_item, null, new String[] {}, null, 0) {

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                GetPlacesTask.DonutPlacesObject donutPlacesObject = GetPlacesTask.transform(
                        cursor, true);
                ((TextView) view.findViewById(android.R.id.text1))
                        .setText(donutPlacesObject.getName());
            }
        };
        placesCursorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Starts with a loading cursor so the spinner has a row before the loader finishes;
        // onLoadFinished swaps in the real places.
        placesCursorAdapter.swapCursor(GetPlacesTask.loadingCursor());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.compose_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.places_spinner);
        // The spinner is the action view of a menu item, so it is only available from here on, not
        // in onCreate.
        placesSpinner = (Spinner) MenuItemCompat.getActionView(menuItem);
        placesSpinner.setAdapter(placesCursorAdapter);
        // The popup background is set on every API level except ICE_CREAM_SANDWICH_MR1.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            placesSpinner
                    .setPopupBackgroundResource(R.drawable.abc_popup_background_mtrl_mult);
        }

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                getResources().getDimensionPixelSize(
                        R.dimen.places_spinner_width),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        placesSpinner.setLayoutParams(params);

        // A long press shows the place's full address as a toast; returning true consumes the
        // press.
        placesSpinner.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                GetPlacesTask.DonutPlacesObject donutPlacesObject = GetPlacesTask
                        .transform(
                                (Cursor) placesCursorAdapter.getItem(position),
                                false);

                if (donutPlacesObject != null) {
                    UiHelper.displayShortToast(donutPlacesObject.toAddress(),
                            context);
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        boolean itemSelected = true;
        switch (item.getItemId()) {
            case R.id.compose_send:
                // The send menu item runs the same path as the keyboard's send action.
                textButtonWrapper.click();
                break;
            default:
                itemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return itemSelected;
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.newThreadText).requestFocus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Counting in onStart means every start, including a return from another screen, raises
        // the count before the showcase check uses it; a stored 1 becomes 2 and makes the hint
        // eligible.
        incrementOpenedCount();
        showcaseMakePollButton();
    }

    private void incrementOpenedCount() {
        SharedPreferences preferences = GlobalInitializer
                .getPreferences(context);
        // On first use the key is absent, so this reads 0 and stores 1.
        composeOpenedCount = preferences.getInt(COMPOSE_OPENED_COUNT, 0);
        composeOpenedCount++;
        preferences.edit().putInt(COMPOSE_OPENED_COUNT, composeOpenedCount)
                .apply();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // createCursor fetches places near the location read through the application context each
        // time the loader loads.
        return new CustomCursorLoader(getApplicationContext()) {

            @Override
            protected Cursor createCursor(Context context) {
                return new GetPlacesTask().getPlaces(DonutLocationManager.getLocation(context));
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Replaces the loading cursor or an earlier result with the new places.
        placesCursorAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the adapter no longer reads from a cursor the loader is
        // resetting.
        placesCursorAdapter.swapCursor(null);
    }

}
