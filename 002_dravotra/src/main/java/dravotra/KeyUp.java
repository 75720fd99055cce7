package dravotra;

/**
 * A recorded key event, with the key's code.
 */
public class KeyUp {
	private int keycode;

	public KeyUp(int keycode) {
		this.keycode = keycode;
	}

	public int getKeycode() {
		return keycode;
	}
}
