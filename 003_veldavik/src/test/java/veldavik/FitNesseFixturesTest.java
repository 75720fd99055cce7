package veldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fit.Fixture;
import fit.Parse;
import fitnesseMain.Arguments;
import fitnesseMain.FitNesseMain;

/**
 * Both fixtures in their host: a Slim script table run by FitNesse, a Fit column table run by Fit.
 */
public class FitNesseFixturesTest {

	@Test
	void slimScriptTableStopsAtFailingCommand(@TempDir Path root) throws Exception {
		String table = "!define TEST_SYSTEM {slim}\n|script|veldavik.VeldaVikFixture|\n|execute|Set a 1|\n";
		Files.createDirectories(root.resolve("FitNesseRoot/GoodTest"));
		Files.write(root.resolve("FitNesseRoot/GoodTest/content.txt"), table.getBytes("UTF-8"));
		Files.createDirectories(root.resolve("FitNesseRoot/FailingTest"));
		Files.write(root.resolve("FitNesseRoot/FailingTest/content.txt"), (table + "|execute|Sensitivity 0|\n|execute|Set b 2|\n").getBytes("UTF-8"));

		// debug runs the test system inside this process, with this classpath; the result counts failing pages
		assertEquals(0, new FitNesseMain().launchFitNesse(new Arguments("-d", root.toString(), "-o", "-c", "GoodTest?test&debug=true&format=text")));
		assertEquals(1, new FitNesseMain().launchFitNesse(new Arguments("-d", root.toString(), "-o", "-c", "FailingTest?test&debug=true&format=text")));
	}

	@Test
	void columnTableAnswersFailedFromFirstError() throws Exception {
		Parse tables = new Parse("<table><tr><td>veldavik.VeldaVikColumnFixture</td></tr>"
				+ "<tr><td>command</td><td>run()</td><td>errorMessage()</td><td>errorLineNo()</td></tr>"
				+ "<tr><td>Set a 1</td><td>Passed</td><td></td><td>0</td></tr>"
				+ "<tr><td>Sensitivity 0</td><td>Failed</td><td>Please specify a Sensitivity between 1 and 100</td><td>1</td></tr>"
				+ "<tr><td>Set b 2</td><td>Passed</td><td></td><td>0</td></tr></table>");
		Fixture fixture = new Fixture();
		fixture.doTables(tables);
		// Only the last row's run() is wrong: after an error every row answers Failed
		assertEquals(6, fixture.counts.right);
		assertEquals(1, fixture.counts.wrong);
		assertEquals(0, fixture.counts.exceptions);
	}
}
