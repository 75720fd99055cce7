/*
 * Runs ManualTest, ManualRecovery, Catch and Display scripts through one ScriptRunner held for the
 * whole test. When a script waits for the tester's answer, it runs on another thread through
 * CompletableFuture, while the test thread polls the open windows for the dialog's controls and
 * presses them with a Robot. The recursive find looks up a component by type and button text, the
 * polling find retries it for about ten seconds, and click aims at a component's centre. After
 * each test the runner's manual test dialog is disposed, so a dialog left open cannot take the
 * next test's clicks.
 */
package veldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * ManualTest waits for the tester's answer in its dialog; Display shows its pages. The answers are
 * given with the real mouse and keyboard.
 */
public class ManualTestAndDisplayTest extends EngineTestSupport {
	/**
	 * One runner per test so the dialog it opens can be disposed through it afterwards.
	 */
	private final ScriptRunner runner = new ScriptRunner(this);
	private final Robot robot = new Robot();

	/**
	 * Declared so the checked exception from the Robot field's construction can pass out.
	 */
	public ManualTestAndDisplayTest() throws Exception {
	}

	@AfterEach
	void closeDialog() {
		runner.disposeManualTestDialog();
	}

	/**
	 * Tries 100 times at 100 ms, about 10 s, counting only enabled components; a search with no
	 * text reports "No null shown".
	 */
	private <T extends Component> T find(Class<?> windowClass, Class<T> type, String text) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (windowClass.isInstance(w) && w.isShowing()) {
					T c = find(w, type, text);
					if (c != null && c.isEnabled()) {
						return c;
					}
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No " + text + " shown");
	}

	private static <T extends Component> T find(Container parent, Class<T> type, String text) {
		for (Component c : parent.getComponents()) {
			// The text is read by casting to AbstractButton, so a non-null text only works for
			// button types; with null text the first component of the type, depth first, is
			// returned.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			// Components whose type or text did not match are still searched for children.
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void click(Component c) throws Exception {
		Point p = c.getLocationOnScreen();
		robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Waits until the click's events are handled before the next key or click.
		robot.waitForIdle();
	}

	@Test
	void passAnswerAndTypedResultDecideTheStep() throws Exception {
		// The typed 4 is expected to come back as {Answer}, so the next line is logged as "Set got
		// 4".
		CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(
				() -> runner.runScript("manual.txt", "ManualTest \"Check the total\" Answer=\nSet got {Answer}", ""));
		click(find(ManualTestDialog.class, JTextArea.class, null));
		robot.keyPress(KeyEvent.VK_4);
		robot.keyRelease(KeyEvent.VK_4);
		// Gives the keystroke time to reach the text area before Pass is pressed.
		robot.delay(200);
		click(find(ManualTestDialog.class, AbstractButton.class, "Pass"));
		assertTrue(result.get());
		assertTrue(steps.contains("Set got 4"), steps.toString());

		// Fail alone makes the script's result false.
		result = CompletableFuture.supplyAsync(() -> runner.runScript("manual.txt", "ManualTest again", ""));
		click(find(ManualTestDialog.class, AbstractButton.class, "Fail"));
		assertFalse(result.get());
	}

	@Test
	void failAllStopsTheRun() throws Exception {
		// Even with StopIfFailed No, Fail All ends the run, so the line after is never a step.
		CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(
				() -> runner.runScript("manual.txt", "StopIfFailed No\nManualTest first\nSet after 1", ""));
		click(find(ManualTestDialog.class, AbstractButton.class, "Fail All"));
		assertFalse(result.get());
		assertFalse(steps.contains("Set after 1"));
	}

	@Test
	void manualRecoveryAsksAtEndOfFailedBlockAndCatchRunsOnlyAfterFailure() throws Exception {
		// Sensitivity 0 fails inside the block, the block's remaining line is skipped, and at End
		// the dialog asks; Pass lets the script go on to "Set after 1" and end true.
		CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(() -> runner.runScript("manual.txt",
				"ManualRecovery Yes\nBegin \"Do it by hand\"\nSensitivity 0\nSet skipped 1\nEnd\nSet after 1", ""));
		click(find(ManualTestDialog.class, AbstractButton.class, "Pass"));
		assertTrue(result.get());
		assertTrue(steps.contains("Set after 1") && !steps.contains("Set skipped 1"), steps.toString());

		// Runs on the test thread since no dialog is expected: block a fails so its Catch part
		// runs, block b passes so its Catch part is skipped.
		assertTrue(runner.runScript("catch.txt", "Begin a\nSensitivity 0\nCatch\nSet recovered 1\nEnd\n"
				+ "Begin b\nSet fine 1\nCatch\nSet recovered 2\nEnd", ""));
		assertTrue(steps.contains("Set recovered 1") && steps.contains("Set fine 1") && !steps.contains("Set recovered 2"), steps.toString());
	}

	/**
	 * Assumes each content child is a JScrollPane over a JEditorPane and that only the current
	 * page's pane is visible; null when none is.
	 */
	private static String shownPage(DisplayDialog dialog) {
		for (Component c : dialog.getContentPane().getComponents()) {
			if (c.isVisible()) {
				return ((JEditorPane) ((JScrollPane) c).getViewport().getView()).getText();
			}
		}
		return null;
	}

	@Test
	void displayShowsPagesUntilClickedThrough() throws Exception {
		// Display returns while its dialog stays open, so the dialog is looked up afterwards.
		assertTrue(run("Display 200 100 \"First page\" \"Second page\""));
		DisplayDialog dialog = null;
		for (Window w : Window.getWindows()) {
			if (w instanceof DisplayDialog && w.isShowing()) {
				dialog = (DisplayDialog) w;
			}
		}
		assertTrue(dialog != null);
		// The first click moves from the first to the second page, the second click closes the
		// dialog; both pages count as one step.
		click(dialog.getContentPane());
		assertTrue(dialog.isShowing());
		click(dialog.getContentPane());
		robot.delay(300);
		assertFalse(dialog.isShowing());
		assertEquals(1, steps.size());

		// Shown again, it holds the new pages alone, and a click moves one page on
		dialog.showDialog(Arrays.asList("Third page", "Fourth page"));
		robot.delay(300);
		assertTrue(shownPage(dialog).contains("Third page"));
		click(dialog.getContentPane());
		assertTrue(dialog.isShowing());
		assertTrue(shownPage(dialog).contains("Fourth page"));
		click(dialog.getContentPane());
		robot.delay(300);
		assertFalse(dialog.isShowing());
	}
}
