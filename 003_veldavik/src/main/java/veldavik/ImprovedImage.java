package veldavik;

import java.awt.image.BufferedImage;

/**
 * What Doctor mode found on screen in place of an image file that did not match it exactly.
 */
public class ImprovedImage {
	private BufferedImage image;
	private String filename;

	public ImprovedImage(BufferedImage image, String filename){
		this.image = image;
		this.filename = filename;
	}
}
