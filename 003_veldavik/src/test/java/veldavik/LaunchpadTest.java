/*
 * Starts the launchpad with the launchpad.properties and launchpad.csv files in the working
 * folder, finds its frame among the open windows by title, and drives it with a Robot. One test
 * clicks a button built from the CSV, waits for the log to show the script finished, then checks
 * that a second start comes up at the size the window had when it was closed. The other removes
 * the CSV and starts the launchpad on another thread, while the test thread finds the error
 * dialog, checks its text and answers it.
 */
package veldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The Launchpad as its main builds it, in the tools' folder.
 */
public class LaunchpadTest extends EngineTestSupport {

	private static VeldaVikLaunchpad start() {
		VeldaVikLaunchpad launchpad = new VeldaVikLaunchpad("VeldaVik Launchpad", "launchpad.properties", "launchpad.csv");
		launchpad.setExitOnClose(false);
		return launchpad;
	}

	private static JFrame shown() {
		// If several showing frames carry the title the last one wins; null when none does, and
		// the tests then fail on the null.
		JFrame shown = null;
		for (Window w : Window.getWindows()) {
			if (w instanceof JFrame && w.isShowing() && "VeldaVik Launchpad".equals(((JFrame) w).getTitle())) {
				shown = (JFrame) w;
			}
		}
		return shown;
	}

	/**
	 * Depth first through nested containers; a JButton is taken before the Container case, so
	 * nothing inside a button is searched.
	 */
	private static void buttons(Container parent, List<JButton> found) {
		for (Component c : parent.getComponents()) {
			if (c instanceof JButton) {
				found.add((JButton) c);
			} else if (c instanceof Container) {
				buttons((Container) c, found);
			}
		}
	}

	@Test
	void buttonsRunScriptsAndWindowKeepsItsSize() throws Exception {
		// No saved settings from an earlier run, and a fresh log so the wait below only sees this
		// run's completion line.
		new File("launchpad.properties").delete();
		File log = new File("logs/test_log.txt");
		log.delete();
		write("first.txt", "MouseMove 321 321\n");
		// Two data rows make two buttons; second.txt is never written because only the first
		// button is clicked.
		write("launchpad.csv", "title,script,image\nFirst,first.txt,\nSecond,second.txt,\n");
		start();
		JFrame pad = shown();
		List<JButton> found = new ArrayList<JButton>();
		buttons(pad.getContentPane(), found);
		assertEquals(2, found.size());

		Robot robot = new Robot();
		// Presses 5 pixels inside the button's top-left corner.
		Point p = found.get(0).getLocationOnScreen();
		robot.mouseMove(p.x + 5, p.y + 5);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		// Polls up to 50 times at 100 ms, about 5 s, for the completion line; on timeout it goes
		// on and the pointer check decides.
		for (int i = 0; i < 50 && !(log.exists() && new String(Files.readAllBytes(log.toPath())).contains("\"first.txt\" completed")); i++) {
			Thread.sleep(100);
		}
		assertEquals(new Point(321, 321), mouse());

		SwingUtilities.invokeAndWait(() -> {
			// The size is changed before the closing event is sent, and the next start is expected
			// to come up at 500x350, so the close must be what stores the size.
			pad.setSize(500, 350);
			pad.dispatchEvent(new WindowEvent(pad, WindowEvent.WINDOW_CLOSING));
			pad.dispose();
		});
		start();
		JFrame again = shown();
		assertEquals(new Dimension(500, 350), again.getSize());
		SwingUtilities.invokeAndWait(() -> again.dispose());
	}

	@Test
	void missingCsvIsReported() throws Exception {
		new File("launchpad.csv").delete();
		// Run off the test thread because the start is expected not to return until the message is
		// answered; pad.get() below waits for it.
		CompletableFuture<VeldaVikLaunchpad> pad = CompletableFuture.supplyAsync(LaunchpadTest::start);
		JOptionPane message = null;
		// Polls about 5 s for a showing dialog whose first content component is a JOptionPane; if
		// none appears, message stays null and getMessage throws.
		for (int i = 0; i < 50 && message == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof javax.swing.JDialog && ((javax.swing.JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					message = (JOptionPane) ((javax.swing.JDialog) w).getContentPane().getComponent(0);
				}
			}
		}
		assertEquals("Failed to read launchpad.csv", message.getMessage());
		JOptionPane shownMessage = message;
		// Setting the value answers the pane as the OK button would, which lets the start on the
		// other thread go on.
		SwingUtilities.invokeAndWait(() -> shownMessage.setValue(JOptionPane.OK_OPTION));
		pad.get();
		assertTrue(shown() != null);
		SwingUtilities.invokeAndWait(() -> shown().dispose());
	}
}
