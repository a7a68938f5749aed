package com.dc.donut.app;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import github.ankushsachdeva.emojicon.EmojiconEditText;
import github.ankushsachdeva.emojicon.EmojiconGridView;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * Helper for binding a {@link Button} to an {@link EditText}. The button is
 * set to be invisible until text is entered.
 */
public abstract class ReplyTextButtonWrapper {

	private final EditText editText;
	private final Activity activity;
	private final int charLimit;

	private final static int REPLY_CHAR_LIMIT_DISPLAY_THRESHOLD = 50;

	/**
	 * Binds the input, the send button, the char counter and the emoticon
	 * keyboard together.
	 * 
	 * @param editText
	 *            the {@code EditText} to wrap
	 * @param button
	 *            the button to bind to
	 * @param charCountTextView
	 *            the text count {@link TextView}
	 * @param activity
	 *            the {@code Activity} to get the window from
	 * @param keyboardToggleButton
	 *            the toggle button for the keyboard or null if the keyboard
	 *            should not be bound
	 * @param charLimit
	 *            the max settable char limit
	 * @param context
	 *            the context to find resources from
	 */
	public ReplyTextButtonWrapper(final EmojiconEditText editText, final Button button,
			final TextView charCountTextView, Activity activity, final ToggleButton keyboardToggleButton, final int charLimit,
			final Context context) {

		// The edit text is kept for click() and clear(); charCountTextView must be non-null, while
		// button and keyboardToggleButton may be null.
		this.editText = editText;
		this.activity = activity;
		this.charLimit = charLimit;

		// trigger the action when the send IME action is pressed
		editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the send action is consumed. Other IME actions return false so their
				// default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					click();
					return true;
				}
				return false;
			}
		});

		// listen to button clicks
		if (button != null) {
			// we are going to make the button appear only when there is some
			// text
			UiHelper.setVisibility(button, false);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					click();
				}
			});
		}

		// set char count to invisible
		UiHelper.setVisibility(charCountTextView, false);

		// keep listening for text change and adjust the visibility of the text
		// count
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				// adjust the char count label
				int remainingChars = charLimit - s.toString().length();

				// if we got a send button, adjust its visibility
				if (button != null) {
					// The send button shows only for input with non-whitespace text that is within
					// the limit. An over-long message hides it again.
					UiHelper.setVisibility(button, !s.toString().trim().isEmpty() && remainingChars >= 0);
				}

				// The counter stays hidden while at least 50 characters remain. With a limit of
				// 200 it appears at 151 characters (49 left) and stays visible for negative
				// counts.
				UiHelper.setVisibility(charCountTextView, (remainingChars >= REPLY_CHAR_LIMIT_DISPLAY_THRESHOLD) ? false
						: true);

				// The remaining count goes into the hint. Past the limit it turns negative, e.g.
				// 205 characters with a limit of 200 show "-5".
				charCountTextView.setHint(String.valueOf(remainingChars));

				// if the limit is exceeded make the text count color red
				if (remainingChars < 0) {
					// Red only below zero; exactly zero remaining still shows gray.
					charCountTextView.setHintTextColor(context.getResources().getColor(R.color.donut_color_text_red));
				} else {
					charCountTextView.setHintTextColor(context.getResources().getColor(R.color.donut_color_text_gray));
				}
			}
		});

		// make emoticons available for the edit text
		if (keyboardToggleButton != null) {
			addEmoticons(editText, activity, keyboardToggleButton);
		}
	}

	/**
	 * Adds a popup window for emoticons on a specific edit text
	 * 
	 * @param editText
	 *            the edit text view to bind for emoticon input
	 * @param activity
	 *            the parent {@code Activity} to load the popup from
	 * @param keyboardToggleButton
	 *            the keyboard toggle button
	 */
	private void addEmoticons(final EmojiconEditText editText, Activity activity, final ToggleButton keyboardToggleButton) {

		// The popup is anchored to the activity's content root.
		final View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
		final EmojiconsPopup popup = new EmojiconsPopup(rootView, activity);

		// will automatically set size according to the soft keyboard size
		popup.setSizeForSoftKeyboard();

		// On emoji clicked, replace the selection with it
		popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				// The selection bounds are -1 when the field has no cursor, so they are clamped to
				// 0 and the emoji goes in at the start.
				int start = Math.max(editText.getSelectionStart(), 0);
				int end = Math.max(editText.getSelectionEnd(), 0);
				// A selection made backwards has start after end; min and max put the range in
				// order before replacing.
				editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
			}
		});

		// On backspace clicked, emulate the KEYCODE_DEL key event
		popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

			@Override
			public void onEmojiconBackspaceClicked(View v) {
				// Only a key-down DEL event (action 0) is sent, so the field deletes as it would
				// for a hardware backspace.
				KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
				editText.dispatchKeyEvent(event);
			}
		});

		// To toggle between text keyboard and emoji keyboard keyboard(Popup)
		keyboardToggleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If popup is not showing => emoji keyboard is not visible, we
				// need to show it
				if (keyboardToggleButton.isChecked()) {
					if (!popup.isShowing()) {
						popup.showAtBottom();
					}
				}

				// If popup is showing, we need to show the text keyboard
				else {
					if (popup.isShowing()) {
						popup.dismiss();
					}
				}
			}
		});

		// The toggle starts hidden and appears only once the soft keyboard reports itself open.
		keyboardToggleButton.setVisibility(View.GONE);
		// show the toggle with the keyboard; on close also hide it and dismiss
		// the emoji popup
		popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
			@Override
			public void onKeyboardOpen(int keyBoardHeight) {

				if (!keyboardToggleButton.isShown()) {
					keyboardToggleButton.setVisibility(View.VISIBLE);
					// Each time the toggle appears it is reset to unchecked, so the first click
					// checks it and opens the popup.
					keyboardToggleButton.setChecked(false);
				}
			}

			@Override
			public void onKeyboardClose() {
				// When the keyboard closes the toggle is hidden again and any open popup is
				// dismissed, because the popup takes its size from the soft keyboard.
				if (keyboardToggleButton.isShown()) {
					keyboardToggleButton.setVisibility(View.GONE);
				}
				if (popup.isShowing())
					popup.dismiss();
			}
		});
	}

	/**
	 * Launch the action
	 */
	public void click() {
		// Only what the send button would offer goes out: non-blank text within the limit.
		String message = editText.getText().toString().trim();
		if (message.isEmpty() || editText.getText().toString().length() > charLimit) {
			return;
		}

		action(message);
	}

	/**
	 * The action to be executed on enter or button click
	 * 
	 * @param message
	 *            the trimmed user input message
	 */
	protected abstract void action(String message);

	/**
	 * Clears input text and hides the keyboard
	 */
	protected void clear() {
		// clear the previous text
		editText.setText(null);
		// hide the keyboard so we can see new messages
		UiHelper.hideKeyboardAfterInput(activity);
	}

}
