package dravotra;

/**
 * A recorded mouse button release: 0 left, 1 middle, 2 right.
 */
public class MouseRelease {
	private int mouseButton;

	public MouseRelease(int mouseButton) {
		this.mouseButton = mouseButton;
	}

	public int getMouseButton() {
		return mouseButton;
	}
}
