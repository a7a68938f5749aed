// Stand-in for the Emojicon library (github.ankushsachdeva.emojicon), which is not served: one emoji.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {

	private final String emoji;

	public Emojicon(int codePoint) {
		this.emoji = new String(Character.toChars(codePoint));
	}

	public String getEmoji() {
		return emoji;
	}
}
