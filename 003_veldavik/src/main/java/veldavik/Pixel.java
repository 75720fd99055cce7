package veldavik;

import java.awt.Color;

/**
 * A sampled pixel of an image, with its brightness and its brightness averaged with its
 * neighbours.
 */
public class Pixel {
	private int x;
	private int y;
	private Color color;
	private int brightness;
	private int adjustedBrightness;

	public Pixel(int x, int y, Color color, int brightness, int adjustedBrightness){
		this.x = x;
		this.y = y;
		this.color = color;
		this.brightness = brightness;
		this.adjustedBrightness = adjustedBrightness;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public Color getColor() {
		return color;
	}

	public int getBrightness() {
		return brightness;
	}

	public int getAdjustedBrightness() {
		return adjustedBrightness;
	}
}
