// Stand-in for the Emojicon library (github.ankushsachdeva.emojicon), which is not served: a popup
// emoji keyboard laid over the soft keyboard, which also reports the soft keyboard opening and closing.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.PopupWindow;

public class EmojiconsPopup extends PopupWindow {

	private final View rootView;
	private boolean keyboardOpen = false;
	EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
	OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
	private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	public EmojiconsPopup(View rootView, Context context) {
		super(context);
		this.rootView = rootView;
		setContentView(new EmojiconGridView(context, this));
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
	}

	/**
	 * Watches the root view: when the soft keyboard hides more than a quarter of it, the keyboard is
	 * open and the popup takes its size. Each opening and each closing is reported once.
	 */
	public void setSizeForSoftKeyboard() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visible = new Rect();
				rootView.getWindowVisibleDisplayFrame(visible);
				int screenHeight = rootView.getRootView().getHeight();
				int keyboardHeight = screenHeight - visible.bottom;
				if (keyboardHeight > screenHeight / 4) {
					setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
					setHeight(keyboardHeight);
					if (!keyboardOpen) {
						keyboardOpen = true;
						// A listener must be set before the keyboard first opens or closes: a null
						// one throws here, whereas the library skips the call.
						onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyboardHeight);
					}
				} else if (keyboardOpen) {
					keyboardOpen = false;
					onSoftKeyboardOpenCloseListener.onKeyboardClose();
				}
			}
		});
	}

	public void showAtBottom() {
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		onEmojiconClickedListener = listener;
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		onEmojiconBackspaceClickedListener = listener;
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		onSoftKeyboardOpenCloseListener = listener;
	}
}
