package veldavik;

/**
 * A rectangle given by its top-left corner (x1, y1) and its bottom-right corner (x2, y2), the
 * latter outside the box, so the width is x2 - x1.
 */
public class Box {
	private int x1;
	private int y1;
	private int x2;
	private int y2;

	public Box(int x1, int y1, int x2, int y2){
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/**
	 * Moves every edge that lies outside the frame onto it, so the box fits inside the frame.
	 */
	public void cutFrame(int minX, int minY, int maxX, int maxY){
		x1 = Math.min(Math.max(x1, minX), maxX);
		x2 = Math.min(Math.max(x2, minX), maxX);
		y1 = Math.min(Math.max(y1, minY), maxY);
		y2 = Math.min(Math.max(y2, minY), maxY);
	}

	public int getX() {
		return x1;
	}

	public int getY() {
		return y1;
	}

	public int getWidth() {
		return x2 - x1;
	}

	public int getHeight() {
		return y2 - y1;
	}

	public int getCenterX() {
		return (x1 + x2) / 2;
	}

	public int getCenterY() {
		return (y1 + y2) / 2;
	}
}
