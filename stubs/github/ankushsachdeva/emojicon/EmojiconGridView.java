// Stand-in for the Emojicon library (github.ankushsachdeva.emojicon), which is not served: the popup's
// grid of emoji, with a backspace key in its last cell.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

public class EmojiconGridView extends GridView {

	/**
	 * Only these fixed emoji, in one grid, unlike the library's paged categories with backspace
	 * beside the tabs.
	 */
	private static final int[] CODE_POINTS = {
			0x1F600, 0x1F602, 0x1F603, 0x1F604, 0x1F609, 0x1F60A, 0x1F60D,
			0x1F618, 0x1F61C, 0x1F60E, 0x1F914, 0x1F610, 0x1F612, 0x1F622,
			0x1F62D, 0x1F620, 0x1F631, 0x1F634, 0x1F44D, 0x1F44E, 0x1F44F,
			0x1F64F, 0x1F4AA, 0x2764, 0x1F525, 0x1F389, 0x1F369 };

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	EmojiconGridView(Context context, final EmojiconsPopup popup) {
		super(context);
		List<String> keys = new ArrayList<String>();
		for (int codePoint : CODE_POINTS) {
			keys.add(new String(Character.toChars(codePoint)));
		}
		keys.add("\u232B");
		setNumColumns(7);
		setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, keys));
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position < CODE_POINTS.length) {
					popup.onEmojiconClickedListener.onEmojiconClicked(new Emojicon(CODE_POINTS[position]));
				} else {
					popup.onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(view);
				}
			}
		});
	}
}
