/*
 * Callback that receives a captured image together with the file path it belongs to.
 */
package dravotra;

import java.awt.image.BufferedImage;

public interface CaptureInterface {
	public void captured(BufferedImage image, String filepath);
}
