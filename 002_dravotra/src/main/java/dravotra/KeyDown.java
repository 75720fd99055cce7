package dravotra;

/**
 * A recorded key event, with the key's code.
 */
public class KeyDown {
	private int keycode;

	public KeyDown(int keycode) {
		this.keycode = keycode;
	}

	public int getKeycode() {
		return keycode;
	}
}
