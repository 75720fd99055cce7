/*
 * Checks CSV reading, the order of image matches and box clipping, with no window. rows reads a
 * whole file through CSVReader's hasNext and next, one Properties per row keyed by the header's
 * column names.
 */
package veldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the engine's jobs rest on.
 */
public class RulesTest {

	private static List<Properties> rows(Path file) throws IOException {
		CSVReader reader = new CSVReader(file.toString());
		List<Properties> rows = new ArrayList<Properties>();
		while (reader.hasNext()) {
			rows.add(reader.next());
		}
		return rows;
	}

	@Test
	void csvReaderTakesSeparatorFromHeader(@TempDir Path dir) throws Exception {
		// The header holds a tab, so tab is the separator and the comma inside "a, b.txt" stays in
		// the value; CRLF line ends are accepted.
		Path tabs = Files.write(dir.resolve("history.csv"), "Script\tDate\r\na, b.txt\t2026-01-02\r\n".getBytes("UTF-8"));
		assertEquals("a, b.txt", rows(tabs).get(0).getProperty("Script"));
		assertEquals("2026-01-02", rows(tabs).get(0).getProperty("Date"));

		// With a semicolon header, "1,5" stays one value.
		Path semicolons = Files.write(dir.resolve("p.csv"), "a;b\n1,5;2\n".getBytes("UTF-8"));
		assertEquals("1,5", rows(semicolons).get(0).getProperty("a"));

		// A quoted value keeps its comma, the blank line gives no row, and the short first row has
		// no image key at all rather than an empty one.
		Path commas = Files.write(dir.resolve("launchpad.csv"), "title,script,image\n\"Run, now\",run.txt\n\nB,b.txt,b.png\n".getBytes("UTF-8"));
		List<Properties> rows = rows(commas);
		assertEquals(2, rows.size());
		assertEquals("Run, now", rows.get(0).getProperty("title"));
		assertFalse(rows.get(0).containsKey("image"));
		assertEquals("b.png", rows.get(1).getProperty("image"));

		// A missing file fails in the constructor, not at the first read.
		assertThrows(IOException.class, () -> new CSVReader(dir.resolve("none.csv").toString()));
	}

	@Test
	void matchesSortBestFirstThenReadingOrder() {
		// The larger last argument sorts first; among equal ones the order is by y, then x: (1,2),
		// (9,2), (9,4), then the 9000 match.
		Match low = new Match(0, 0, 5, 5, 9000);
		Match lowerRight = new Match(9, 4, 5, 5, 10000);
		Match upperRight = new Match(9, 2, 5, 5, 10000);
		Match upperLeft = new Match(1, 2, 5, 5, 10000);
		List<Match> matches = new ArrayList<Match>(Arrays.asList(low, lowerRight, upperRight, upperLeft));
		Collections.sort(matches);
		assertEquals(Arrays.asList(upperLeft, upperRight, lowerRight, low), matches);
	}

	@Test
	void boxCutFrameClampsIntoFrame() {
		// Clipped to 0,0 100x50: x -10 becomes 0, the right edge 110 becomes 100 (width 100), the
		// bottom 65 becomes 50 (height 45); the centre is 0+100/2 = 50 and 5+45/2 = 27 in integer
		// division.
		Box box = new Box(-10, 5, 120, 60);
		box.cutFrame(0, 0, 100, 50);
		assertEquals(Arrays.asList(0, 5, 100, 45, 50, 27), Arrays.asList(box.getX(), box.getY(), box.getWidth(), box.getHeight(), box.getCenterX(), box.getCenterY()));
	}
}
