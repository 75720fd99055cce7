package dravotra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import veldavik.Box;

/**
 * The rules the Studio's jobs rest on.
 */
public class StudioRulesTest {

	private static List<Integer> bounds(Box box) {
		return Arrays.asList(box.getX(), box.getY(), box.getWidth(), box.getHeight());
	}

	@Test
	void imagePathsInImageFolderBecomeRelative() {
		String inFolder = new File("images/shot.png").getAbsolutePath();
		assertEquals("{ImageFolder}/shot.png", DravoTra.getRelativeImageFilePath(inFolder, true));
		assertEquals("images/shot.png", DravoTra.getRelativeImageFilePath(inFolder, false));
		assertEquals("/tmp/other/shot.png", DravoTra.getRelativeImageFilePath("/tmp/other/shot.png", true));
	}

	@Test
	void boxesGrowToPlainEdgesWithinLimits() {
		BufferedImage img = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 300, 200);
		// A black bar on white, and a grey button with a dark border
		g.setColor(Color.black);
		g.fillRect(50, 50, 30, 10);
		g.setColor(Color.gray);
		g.fillRect(150, 100, 100, 40);
		g.setColor(Color.darkGray);
		g.drawRect(149, 99, 101, 41);
		// A fading background: one grey step a column
		for (int x = 0; x < 100; x++) {
			g.setColor(new Color(100 + x, 100 + x, 100 + x));
			g.drawLine(x, 170, x, 199);
		}
		g.dispose();

		// Grows left and right until the sides clear the bar; top and bottom are plain at once
		assertEquals(Arrays.asList(49, 48, 32, 15), bounds(DravoTra.detectBox(img, 60, 55, 7, 7, 7, 7, true)));
		// The grey area and its border, up to the limits
		assertEquals(Arrays.asList(149, 99, 102, 42), bounds(DravoTra.detectSolidBox(img, 200, 120, 7, 7, 7, 7, 1500, 200, true)));
		assertEquals(Arrays.asList(170, 99, 60, 42), bounds(DravoTra.detectSolidBox(img, 200, 120, 7, 7, 7, 7, 60, 200, true)));
		// Strictly every step of the fade is an edge, so the box grows over the whole fade; a fading box does not
		assertEquals(Arrays.asList(0, 169, 101, 31), bounds(DravoTra.detectBox(img, 50, 185, 7, 7, 7, 7, true)));
		assertEquals(Arrays.asList(43, 178, 15, 15), bounds(DravoTra.detectFadingBox(img, 50, 185, 7, 7, 7, 7, 120, 60, false)));
	}
}
