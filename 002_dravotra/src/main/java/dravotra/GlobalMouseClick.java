package dravotra;

/**
 * A mouse event seen by a system-wide hook: where it happened and what it was ('P' press, 'L', 'M'
 * or 'R' release of a button, 'W' wheel).
 */
public class GlobalMouseClick {
	private int x;
	private int y;
	private char kind;

	public GlobalMouseClick(int x, int y, char kind) {
		this.x = x;
		this.y = y;
		this.kind = kind;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public char getKind() {
		return kind;
	}
}
