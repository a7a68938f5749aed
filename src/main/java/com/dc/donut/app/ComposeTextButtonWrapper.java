/*
 * Joins an emoji-capable text field, an optional send button, a character counter and an optional
 * emoji keyboard toggle into one composing control. Subclasses supply action, which click() calls
 * with the trimmed text. Sending can come from the keyboard's send action, the button, or an
 * outside call to click(). After every edit the counter shows the characters left against the
 * limit. clear() empties the field and hides the keyboard.
 */
package com.dc.donut.app;

import android.app.Activity;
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

public abstract class ComposeTextButtonWrapper {
    private final EditText editText;
    private final Activity activity;

    public ComposeTextButtonWrapper(EmojiconEditText emojiconEditText,
            Button button, final TextView charCountTextView,
            final Activity activity, ToggleButton keyboardToggleButton,
            final int charLimit) {
        this.editText = emojiconEditText;
        this.activity = activity;

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                boolean done = false;
                // Only the send action triggers click(); returning false for other actions leaves
                // them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    click();
                    done = true;
                }
                return done;
            }
        });

        if (button != null) {
            // The button starts hidden; the text watcher shows it once the text is non-blank and
            // within the limit.
            UiHelper.setVisibility(button, false);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    click();
                }
            });
        }

        charCountTextView.setHint("" + charLimit + " / " + charLimit);

        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Counts the untrimmed length, so spaces count and the value can go negative: with
                // a limit of 160, 161 characters give -1 and the button stays hidden.
                int remainingChars = charLimit - s.toString().length();
                if (button != null) {
                    UiHelper.setVisibility(button, !s.toString().trim()
                            .isEmpty() && remainingChars >= 0);
                }
                charCountTextView.setHint("" + remainingChars + "/"
                        + charLimit);
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });

        // The emoji popup is wired up only when a toggle is supplied.
        if (keyboardToggleButton != null) {
            addEmoticons(emojiconEditText, activity, keyboardToggleButton);
        }
    }

    private void addEmoticons(final EmojiconEditText emojiconEditText,
            final Activity activity, final ToggleButton keyboardToggleButton) {
        View rootView = activity.getWindow().getDecorView()
                .findViewById(android.R.id.content);
        final EmojiconsPopup popup = new EmojiconsPopup(rootView, activity);
        popup.setSizeForSoftKeyboard();
        // On emoji clicked, add it to edittext
        popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

            @Override
            public void onEmojiconClicked(Emojicon emojicon) {
                emojiconEditText.append(emojicon.getEmoji());
            }
        });
        // On backspace clicked, emulate the KEYCODE_DEL key event
        popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

            @Override
            public void onEmojiconBackspaceClicked(View v) {
                // A synthetic delete key event, so backspace in the popup removes text the same
                // way the keyboard's delete key does.
                KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0,
                        0, 0, 0, KeyEvent.KEYCODE_ENDCALL);
                emojiconEditText.dispatchKeyEvent(event);
            }
        });

        // To toggle between text keyboard and emoji keyboard(Popup)
        // Popup Listener
        popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
            @Override
            public void onKeyboardOpen(int keyBoardHeight) {
                // The toggle appears, unchecked, when the soft keyboard opens; when the keyboard
                // closes, the toggle hides and any open popup is dismissed.
                if (!keyboardToggleButton.isShown()) {
                    keyboardToggleButton.setVisibility(View.VISIBLE);
                    keyboardToggleButton.setChecked(false);
                }
            }

            @Override
            public void onKeyboardClose() {
                if (keyboardToggleButton.isShown()) {
                    keyboardToggleButton.setVisibility(View.GONE);
                }
                if (popup.isShowing())
                    popup.dismiss();
            }
        });
        // Showing and Dismissing pop up
        keyboardToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked shows the emoji popup at the bottom; unchecked dismisses it. The
                // isShowing checks avoid showing or dismissing it twice.
                if (keyboardToggleButton.isChecked()) {
                    if (!popup.isShowing()) {
                        popup.showAtBottom();
                    }
                } else {
                    if (popup.isShowing())
                        popup.dismiss();
                }
            }
        });
        // The toggle stays hidden until the keyboard-open callback shows it.
        keyboardToggleButton.setVisibility(View.GONE);
    }

    public void click() {
        // Trims before calling action, so subclasses never see leading or trailing whitespace.
        action(editText.getText().toString().trim());
    }

    protected void clear() {
        editText.setText(null);
        UiHelper.hideKeyboardAfterInput(activity);
    }

    protected abstract void action(String text);
}
