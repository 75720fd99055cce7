package veldavik;

import java.awt.image.BufferedImage;

/**
 * One step of a Search: an image to click or a number of mouse wheel steps to scroll.
 */
public class SearchItem {
	private BufferedImage image = null;
	private int scrollSteps = 0;

	public SearchItem(int scrollSteps){
		this.scrollSteps = scrollSteps;
	}

	public SearchItem(BufferedImage image){
		this.image = image;
	}

	public boolean isImage() {
		return image != null;
	}

	public BufferedImage getImage() {
		return image;
	}

	public int getScrollSteps() {
		return scrollSteps;
	}
}
