// Stand-in for the Emojicon library (github.ankushsachdeva.emojicon), which is not served: emoji are
// plain Unicode text, so a plain EditText shows them.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * System glyphs, not the library's bundled images.
 */
public class EmojiconEditText extends EditText {

	public EmojiconEditText(Context context) {
		super(context);
	}

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
