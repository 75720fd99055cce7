package dravotra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import veldavik.ScriptRunner;

/**
 * The Studio's jobs, started through main and worked as a user works them.
 */
public class StudioTest extends StudioTestSupport {

	public StudioTest() throws Exception {
	}

	private void choose(String path) throws Exception {
		JFileChooser chooser = find(window(JDialog.class).getContentPane(), JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(new File(path).getAbsoluteFile());
			chooser.approveSelection();
		});
	}

	/**
	 * Loads a file through the dialog's Load button: its path typed into the file dialog and OK
	 * chosen. The file dialog is Java's own, whose fields can be reached.
	 */
	private void load(JDialog dialog, String path) throws Exception {
		System.setProperty("sun.awt.disableGtkFileDialogs", "true");
		SwingUtilities.invokeLater(() -> find(dialog.getContentPane(), JButton.class, "Load").doClick());
		FileDialog files = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof FileDialog && w.isShowing() && ((FileDialog) w).getComponentCount() > 0) {
					return (FileDialog) w;
				}
			}
			return null;
		});
		SwingUtilities.invokeAndWait(() -> {
			TextField selection = null;
			for (Component c : files.getComponents()) {
				if (c instanceof TextField) {
					selection = (TextField) c;
				}
			}
			selection.setText(new File(path).getAbsolutePath());
			Button ok = (Button) ((java.awt.Container) files.getComponent(files.getComponentCount() - 1)).getComponent(0);
			ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getActionCommand()));
		});
		waitFor(() -> !files.isShowing());
		Thread.sleep(300);
	}

	@Test
	void welcomeShowsAtFirstStartAndAboutFromHelp() throws Exception {
		start("");
		WelcomeDialog welcome = window(WelcomeDialog.class);
		click(find(welcome.getContentPane(), JButton.class, "OK"), 10, 10);
		waitFor(() -> !welcome.isShowing());
		assertEquals("no", studio.getProperties().getProperty("welcome_first_time"));
		menu("About");
		AboutDialog about = window(AboutDialog.class);
		click(find(about.getContentPane(), JButton.class, "OK"), 10, 10);
		waitFor(() -> !about.isShowing());
	}

	@Test
	void typedScriptIsSavedOpenedAndRun() throws Exception {
		start("welcome_first_time=no");
		click(scriptArea(), 50, 20);
		// Focus comes from the X server a little after the click; keys typed before it are lost
		waitFor(() -> scriptArea().isFocusOwner());
		new ScriptRunner(null).write("Set a 1[ENTER]Wait 10");
		// The keys reach the area after write returns; a menu chosen before them would take the last ones
		waitFor(() -> scriptArea().getText().equals("Set a 1\nWait 10"));
		menu("Save As");
		choose("typed.txt");
		waitFor(() -> new File("typed.txt").exists());
		menu("New");
		waitFor(() -> scriptArea().getText().isEmpty());
		menu("Open");
		choose("typed.txt");
		waitFor(() -> scriptArea().getText().equals("Set a 1\nWait 10"));
		menu("Run");
		waitFor(() -> logText().contains("Script completed"));
		assertTrue(logText().contains("Line 1 passed: Set a 1"), logText());
		assertTrue(new String(Files.readAllBytes(new File("logs/test_log.txt").toPath())).contains("typed.txt\" completed"));
	}

	@Test
	void stopEndsLongRun() throws Exception {
		start("welcome_first_time=no");
		setScript("Wait 100000");
		menu("Run");
		waitFor(() -> logText().contains("Wait 100000"));
		menu("Stop");
		waitFor(() -> logText().contains("Script stopped"));
	}

	@Test
	void insertImageCapturesDraggedRectangleThatRunFinds() throws Exception {
		start("welcome_first_time=no");
		showTarget();
		setScript("MouseMove ");
		SwingUtilities.invokeAndWait(() -> scriptArea().setCaretPosition(10));
		menu("Insert Image");
		CaptureImageDialog dialog = window(CaptureImageDialog.class);
		SwingUtilities.invokeLater(() -> find(dialog.getContentPane(), JButton.class, "Capture").doClick());
		drag(1038, 18, 1078, 48);
		Matcher inserted = waitFor(() -> {
			Matcher m = Pattern.compile("MouseMove \"\\{ImageFolder\\}/(\\d+)\\.png\"").matcher(scriptArea().getText());
			return m.matches() ? m : null;
		});
		assertEquals(40, ImageIO.read(new File("images/" + inserted.group(1) + ".png")).getWidth());
		// Run is chosen from the menu, where the search starts: the picture in the Studio's list
		// lies nearer than the target's
		robot.mouseMove(60, 10);
		menu("Run");
		waitFor(() -> logText().contains("Script completed"));
		assertNear(new Point(1058, 33), MouseInfo.getPointerInfo().getLocation(), 1);
	}

	@Test
	void recordKeysInsertsWriteLine() throws Exception {
		start("welcome_first_time=no");
		setScript("Wait 1\n");
		menu("Record Keys");
		TextInputDialog dialog = window(TextInputDialog.class);
		Thread.sleep(300);
		for (int key : new int[] {KeyEvent.VK_A, KeyEvent.VK_B, KeyEvent.VK_1}) {
			robot.keyPress(key);
			robot.keyRelease(key);
		}
		robot.waitForIdle();
		click(find(dialog.getContentPane(), JButton.class, "OK"), 10, 10);
		waitFor(() -> !dialog.isShowing());
		Thread.sleep(200);
		assertEquals("Wait 1\nWrite \"AB1\"\n", scriptArea().getText());
	}

	@Test
	void propertiesOpenPointDialogWhoseClickRewritesLine() throws Exception {
		ImageIO.write(picture(), "png", new File("images/point.png"));
		start("welcome_first_time=no");
		setScript("Wait 1\nMouseMove \"{ImageFolder}/point.png\"\nVerify \"{ImageFolder}/point.png\"\n");
		@SuppressWarnings("unchecked")
		JList<JPanel> list = find(studio.getContentPane(), JList.class, null);
		waitFor(() -> list.getModel().getSize() == 3);
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(1));
		menu("Properties");
		MouseMoveDialog point = window(MouseMoveDialog.class);
		// A file that is no picture leaves the line, and the picture to click on, as they were
		Files.write(new File("images/notes.txt").toPath(), "no picture".getBytes("UTF-8"));
		load(point, "images/notes.txt");
		// The 40x30 image lies centred in the 400x300 panel, from 180,135
		JPanel panel = (JPanel) find(point.getContentPane(), javax.swing.JScrollPane.class, null).getViewport().getView();
		click(panel, 190, 150);
		waitFor(() -> scriptArea().getText().contains("MouseMove \"{ImageFolder}/point.png\" 25 50\n"));
		click(find(point.getContentPane(), JButton.class, "Close"), 10, 10);

		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(2));
		menu("Properties");
		VerifyDialog verify = window(VerifyDialog.class);
		load(verify, "images/notes.txt");
		assertTrue(scriptArea().getText().endsWith("Verify \"{ImageFolder}/point.png\"\n"), scriptArea().getText());
		// A parameter holding a space is quoted, an image always
		SwingUtilities.invokeAndWait(() -> studio.updateSelectedCommand(java.util.Arrays.asList(new CommandParameterItem("Verify"),
				new CommandParameterItem("{ImageFolder}/a b.png", "images/a b.png", null), new CommandParameterItem("x y"), new CommandParameterItem("5"))));
		assertTrue(scriptArea().getText().endsWith("Verify \"{ImageFolder}/a b.png\" \"x y\" 5\n"), scriptArea().getText());
		click(find(verify.getContentPane(), JButton.class, "Close"), 10, 10);

		// On a line that names a script, Properties opens that script
		new File("sub").mkdirs();
		Files.write(new File("sub/other.txt").toPath(), "Set x 1\n".getBytes("UTF-8"));
		setScript("Call 2 sub/other.txt\n");
		waitFor(() -> list.getModel().getSize() == 1);
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		menu("Properties");
		waitFor(() -> scriptArea().getText().equals("Set x 1\n"));
	}

	@Test
	void recaptureFromVerifyDialogShowsNewPictureInList() throws Exception {
		ImageIO.write(picture(), "png", new File("images/old.png"));
		start("welcome_first_time=no");
		showTarget();
		setScript("Verify \"{ImageFolder}/old.png\"\n");
		@SuppressWarnings("unchecked")
		JList<JPanel> list = find(studio.getContentPane(), JList.class, null);
		waitFor(() -> list.getModel().getSize() == 1);
		SwingUtilities.invokeAndWait(() -> list.setSelectedIndex(0));
		menu("Properties");
		VerifyDialog verify = window(VerifyDialog.class);
		SwingUtilities.invokeLater(() -> find(verify.getContentPane(), JButton.class, "Recapture").doClick());
		drag(1040, 20, 1060, 35);
		// The list shows the new 20x15 picture at once, with the text unchanged; read on the event
		// thread, where the list is refreshed
		waitFor(() -> {
			int[] width = new int[1];
			SwingUtilities.invokeAndWait(() -> width[0] = ((JLabel) list.getModel().getElementAt(0).getComponent(1)).getIcon().getIconWidth());
			return width[0] == 20;
		});
		assertEquals(20, ImageIO.read(new File("images/old.png")).getWidth());
		// The dialog is back, above the Studio
		click(find(verify.getContentPane(), JButton.class, "Close"), 10, 10);
		waitFor(() -> !verify.isShowing());
	}

	@Test
	void recordedMouseMoveIsFoundAgainByRun() throws Exception {
		start("welcome_first_time=no\nrecorder_first_time=no");
		showTarget();
		setScript("");
		menu("Record");
		RecorderDialogNonWindows recorder = window(RecorderDialogNonWindows.class);
		robot.mouseMove(800, 200);
		SwingUtilities.invokeLater(() -> find(recorder.getContentPane(), JButton.class, "Record").doClick());
		waitFor(() -> find(recorder.getContentPane(), JButton.class, "Stop").isEnabled());
		// The recorder notes a move once the pointer has moved over two of its 200 ms ticks and
		// then rested for two
		Thread.sleep(1200);
		for (int i = 1; i <= 20; i++) {
			robot.mouseMove(800 + i * 13, 200 - i * 8);
			Thread.sleep(60);
		}
		Point stopped = MouseInfo.getPointerInfo().getLocation();
		Thread.sleep(2000);
		SwingUtilities.invokeLater(() -> find(recorder.getContentPane(), JButton.class, "Stop").doClick());
		String recorded = waitFor(() -> scriptArea().getText().contains("WaitMouseMove") ? scriptArea().getText() : null);
		assertTrue(recorded.startsWith("WaitMouseMove \"{ImageFolder}/"), recorded);
		assertTrue(logText().contains("Recorded screen shots: [screenshots/image0.png]"));
		robot.mouseMove(60, 10);
		menu("Run");
		waitFor(() -> logText().contains("Script completed"));
		assertNear(stopped, MouseInfo.getPointerInfo().getLocation(), 2);
	}
}
