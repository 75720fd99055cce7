/*
 * Gives the screen tests a shared base. A static setup creates the working folders and copies the
 * report template from the folder named by the runtimeFolder system property. show builds an
 * undecorated white window at 100,100 with components placed by their own bounds, and run hands a
 * script to a fresh ScriptRunner that reports back through this object's callback methods. The
 * callbacks collect step messages, failed steps, log messages and errors into lists that
 * subclasses assert on. Any window left open is disposed after each test, and show disposes the
 * previous window before opening a new one.
 */
package veldavik;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs scripts through ScriptRunner in the tools' folder layout (logs/, images/, reports/), against
 * real windows on the X display. Records what the runner reports.
 */
public abstract class EngineTestSupport implements ScriptRunnerInterface {
	/**
	 * Error texts in the order reported; tests read the last entry to see the latest failure.
	 */
	protected final List<String> errors = new ArrayList<String>();
	protected final List<String> messages = new ArrayList<String>();
	protected final List<String> steps = new ArrayList<String>();
	protected final List<String> failedSteps = new ArrayList<String>();
	protected JFrame frame;

	@BeforeAll
	static void layout() throws Exception {
		// mkdirs also creates the reports parent of reports/images and leaves existing folders
		// alone.
		for (String dir : new String[] {"logs", "images", "reports/images", "screenshots"}) {
			new File(dir).mkdirs();
		}
		// Needs runtimeFolder to point at a folder holding reports/test_run_template.htm,
		// otherwise Files.copy throws and every test in the class fails; an earlier copy is
		// replaced.
		Files.copy(new File(System.getProperty("runtimeFolder"), "reports/test_run_template.htm").toPath(),
				new File("reports/test_run_template.htm").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	@AfterEach
	void closeFrame() throws Exception {
		if (frame != null) {
			// Disposes on the event dispatch thread and waits for it, so the next test's window
			// never overlaps this one.
			SwingUtilities.invokeAndWait(() -> frame.dispose());
		}
	}

	protected boolean run(String script) {
		// The callbacks receive "test.txt" as the script name; the boolean is what tests treat as
		// pass or fail of the whole script.
		return new ScriptRunner(this).runScript("test.txt", script, "");
	}

	/** Shows a window at 100,100 of 400x300 holding the components at the bounds they have. */
	protected void show(Component... components) throws Exception {
		closeFrame();
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame("Test");
			frame.setUndecorated(true);
			// With no layout manager and no decorations, a component at x,y in the frame appears
			// at screen 100+x,100+y; a 40x30 picture placed at 20,20 therefore has its centre at
			// 140,135.
			frame.getContentPane().setLayout(null);
			frame.getContentPane().setBackground(Color.white);
			for (Component c : components) {
				frame.getContentPane().add(c);
			}
			frame.setBounds(100, 100, 400, 300);
			frame.setVisible(true);
		});
		// Gives the window time to be painted before a script reads the screen.
		Thread.sleep(500);
	}

	/** A 40x30 picture unlike anything else on screen, different for each seed. */
	protected static BufferedImage picture(int seed) {
		// Seed changes the blue, the bar width, the circle's colour and place, and the line's end;
		// it must stay 0 to 5, since seed 6 gives blue 200-240 = -40 and Color throws.
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 40, 30);
		g.setColor(new Color(0, 0, 200 - seed * 40));
		g.fillRect(3, 3, 15 + seed * 3, 10);
		g.setColor(new Color(200, seed * 50, 0));
		g.fillOval(20 - seed * 2, 12, 16, 16);
		g.setColor(Color.black);
		g.drawLine(0, 29, 39, seed * 5);
		g.dispose();
		return img;
	}

	protected static String save(BufferedImage image, String name) throws Exception {
		// Returns the name in the form scripts use, under {ImageFolder}, not the file path.
		ImageIO.write(image, "png", new File("images/" + name));
		return "{ImageFolder}/" + name;
	}

	protected static Point mouse() {
		return MouseInfo.getPointerInfo().getLocation();
	}

	protected static String write(String name, String text) throws Exception {
		Files.write(new File(name).toPath(), text.getBytes("UTF-8"));
		return name;
	}

	/**
	 * Every step message is kept; failing ones also go into failedSteps.
	 */
	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed) {
		steps.add(message);
		if (!passed) {
			failedSteps.add(message);
		}
	}

	public void executionLogMessage(String scriptFilename, String message, int lineNo) {
		messages.add(message);
	}

	public void errorLogMessage(String scriptFilename, String message, int lineNo) {
		errors.add(message);
	}

	/**
	 * Start, fail, completion and stop notices are ignored; tests rely on runScript's result
	 * instead.
	 */
	public void scriptStarted(String scriptFilename) {
	}

	public void scriptFailed(String scriptFilename) {
	}

	public void scriptCompleted(String scriptFilename) {
	}

	public void scriptStopped(String scriptFilename) {
	}
}
