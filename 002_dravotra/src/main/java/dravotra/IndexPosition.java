package dravotra;

/**
 * Which of the matches of an image, in the engine's order, lies at x, y; -1 when none.
 */
public class IndexPosition {
	private int index;
	private int x;
	private int y;

	public IndexPosition(int index, int x, int y) {
		this.index = index;
		this.x = x;
		this.y = y;
	}

	public int getIndex() {
		return index;
	}
}
