package veldavik;

/**
 * A place where an image was found, with its score. Sorting puts the best score first, and equal
 * scores in reading order: top to bottom, then left to right.
 */
public class Match implements Comparable<Match> {
	private int x;
	private int y;
	private int width;
	private int height;
	private long match;

	public Match(int x, int y, int width, int height, long match){
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.match = match;
	}

	public int compareTo(Match o) {
		if (match != o.match) {
			return match > o.match ? -1 : 1;
		}
		if (y != o.y) {
			return y - o.y;
		}
		return x - o.x;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public long getMatch() {
		return match;
	}
}
