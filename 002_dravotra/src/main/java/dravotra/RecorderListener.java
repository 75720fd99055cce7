package dravotra;

import java.util.List;

/**
 * Told of the screen shots the recorder saved.
 */
public interface RecorderListener {
	public void imagesRecorded(List<String> filenames);
}
