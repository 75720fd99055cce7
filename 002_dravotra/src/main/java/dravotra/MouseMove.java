package dravotra;

import java.awt.image.BufferedImage;

/**
 * A recorded mouse move: where the pointer stopped within the screen shot taken before it moved,
 * and whether it records a verification instead of a move.
 */
public class MouseMove {
	private int x;
	private int y;
	private BufferedImage capture;
	private boolean verify;

	public MouseMove(int x, int y, BufferedImage capture, boolean verify) {
		this.x = x;
		this.y = y;
		this.capture = capture;
		this.verify = verify;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public BufferedImage getCapture() {
		return capture;
	}

	public boolean isVerify() {
		return verify;
	}
}
