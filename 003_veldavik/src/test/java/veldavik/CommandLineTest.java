/*
 * Drives VeldaVik through its command line entry point and through ScriptRunner.runScript, on
 * small scripts written into the working folder, then reads back the execution and test logs, the
 * history CSV and the HTML report. The last test passes itself as the logger, so the lines it runs
 * land in steps and its failures in errors.
 */
package veldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * VeldaVik as started from the command line: its argument forms, its logs and its reports.
 */
public class CommandLineTest extends EngineTestSupport {

	private static String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(name).toPath()), "UTF-8");
	}

	@Test
	void commandLineRunsScriptsAndWritesLogs() throws Exception {
		// Both logs are removed first, so the usage message and the two history rows counted below
		// come from this test alone.
		new File("logs/execution_log.txt").delete();
		new File("logs/test_history.csv").delete();
		VeldaVik.main(new String[0]);
		assertTrue(read("logs/execution_log.txt").contains("Missing script filename. Usage: VeldaVik"));

		write("cli.txt", "Set v {a}{b}\n");
		// Two iterations with a=1 and b=2, so {a}{b} becomes 12, and the history gains one row per
		// run, each with one step passed.
		VeldaVik.main(new String[] {"2", "a=1&b=2", "cli.txt"});
		assertTrue(read("logs/test_log.txt").contains("Script \"cli.txt\" completed"));
		CSVReader history = new CSVReader("logs/test_history.csv");
		int runs = 0;
		while (history.hasNext()) {
			assertEquals("1", history.next().getProperty("Passed"));
			runs++;
		}
		assertEquals(2, runs);
		assertTrue(read("logs/execution_log.txt").contains("Set v 12"));
	}

	@Test
	void reportLinksCalledScriptAndScreenshotOfFailedStep() throws Exception {
		write("called.txt", "Set x 1\n");
		write("reported.txt", "Call called.txt\nSensitivity 0\n");
		ScriptLogger logger = new ScriptLogger();
		// The Sensitivity 0 step fails the run, so the report links a screenshot of that step.
		assertFalse(new ScriptRunner(logger).runScript(new String[] {"reported.txt"}));
		String report = read(logger.getReportFilename());
		assertTrue(report.contains("<a href=\"called.txt_"), report);
		int shot = report.indexOf("Failed<br><a href=\"images/screenshot_");
		assertTrue(shot > 0, report);
		// Cuts the href from after the link opening through ".png", a path relative to the reports
		// folder.
		String png = report.substring(shot + "Failed<br><a href=\"".length(), report.indexOf(".png", shot) + 4);
		assertTrue(new File("reports/" + png).length() > 0);
		assertFalse(report.contains("ID_REPORT_"));
	}

	@Test
	void runWithoutScriptNameIsLoggedAndLaterRunsReported() throws Exception {
		ScriptLogger logger = new ScriptLogger();
		assertTrue(new ScriptRunner(logger).runScript(null, "Set a 1", ""));
		assertTrue(read("logs/test_log.txt").endsWith("Script completed\r\n"));
		assertTrue(new ScriptRunner(logger).runScript("named.txt", "Set b 2", ""));
		assertTrue(read(logger.getReportFilename()).contains("Set b 2"));
	}

	@Test
	void runScriptArgumentForms() throws Exception {
		write("form.txt", "Set v {a}-{b}\n");
		// Three iterations of two form.txt runs make six steps; the first runs before a=1 is set.
		assertTrue(new ScriptRunner(this).runScript(new String[] {"3", "form.txt", "a=1", "form.txt"}));
		// A setting holds for the scripts after it, in later iterations too
		assertEquals(List.of("Set v {a}-{b}", "Set v 1-{b}", "Set v 1-{b}", "Set v 1-{b}", "Set v 1-{b}", "Set v 1-{b}"), steps);

		steps.clear();
		// The semicolon in the header sets the separator and the blank line is skipped, so
		// form.txt runs once per row.
		write("rows.csv", "a;b\n1;2\n\n3;4\n");
		assertTrue(new ScriptRunner(this).runScript(new String[] {"rows.csv", "form.txt"}));
		assertEquals(List.of("Set v 1-2", "Set v 3-4"), steps);

		assertFalse(new ScriptRunner(this).runScript(new String[] {"missing.txt"}));
		assertTrue(errors.get(0).startsWith("Script failed: java.io.FileNotFoundException"));
	}
}
