package dravotra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the Studio as its main does, in the tools' folder layout, and works it with the real
 * mouse and keyboard.
 */
public abstract class StudioTestSupport {
	protected final Robot robot;
	protected DravoTra studio;
	protected JFrame target;

	protected StudioTestSupport() throws Exception {
		robot = new Robot();
		robot.setAutoDelay(20);
	}

	@BeforeAll
	static void layout() throws Exception {
		for (String dir : new String[] {"logs", "images", "reports/images", "screenshots", "icons"}) {
			new File(dir).mkdirs();
		}
		Files.copy(new File(System.getProperty("runtimeFolder"), "reports/test_run_template.htm").toPath(),
				new File("reports/test_run_template.htm").toPath(), StandardCopyOption.REPLACE_EXISTING);
		for (File icon : new File(System.getProperty("runtimeFolder"), "icons").listFiles()) {
			Files.copy(icon.toPath(), new File("icons", icon.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@AfterEach
	void closeWindows() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	/**
	 * Starts the Studio through main, with the given settings file text, and waits for it. It is
	 * looked for on the event thread, where main builds and shows it in one go.
	 */
	protected DravoTra start(String settings) throws Exception {
		Files.write(new File("studio.properties").toPath(), settings.getBytes("UTF-8"));
		List<Frame> before = Arrays.asList(Frame.getFrames());
		DravoTra.main(new String[0]);
		studio = (DravoTra) waitFor(() -> {
			Frame[] shown = new Frame[1];
			SwingUtilities.invokeAndWait(() -> {
				for (Frame f : Frame.getFrames()) {
					if (f instanceof DravoTra && f.isShowing() && !before.contains(f)) {
						shown[0] = f;
					}
				}
			});
			return shown[0];
		});
		return studio;
	}

	protected static <T> T waitFor(Callable<T> found) throws Exception {
		for (int i = 0; i < 150; i++) {
			T value = found.call();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("Timed out");
	}

	/** Chooses a menu item, as a click on it does; a dialog it opens does not block the test. */
	protected void menu(String text) throws Exception {
		for (int i = 0; i < studio.getJMenuBar().getMenuCount(); i++) {
			javax.swing.JMenu menu = studio.getJMenuBar().getMenu(i);
			for (int j = 0; j < menu.getItemCount(); j++) {
				final JMenuItem item = menu.getItem(j);
				if (text.equals(item.getText())) {
					SwingUtilities.invokeLater(() -> item.doClick());
					return;
				}
			}
		}
		throw new AssertionError("No menu item " + text);
	}

	protected static <T extends Component> T find(Container parent, Class<T> type, String text) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())))) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The showing window of that class, once it shows, moved to a known place near 560,420. With
	 * no window manager Java may go on reporting a new window at 0,0, or where it first stood,
	 * while it stands elsewhere: a late event of its first placement overrides Java's view. Once
	 * the window has settled and is still reported where it was moved, clicks by its reported
	 * position land in it; else it is moved again, a pixel on.
	 */
	protected static <T extends Window> T window(Class<T> type) throws Exception {
		T window = waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			return null;
		});
		for (int x = 560; x < 570; x++) {
			Point known = new Point(x, 420);
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(() -> window.setLocation(known));
			Thread.sleep(300);
			if (known.equals(window.getLocationOnScreen())) {
				return window;
			}
		}
		throw new AssertionError("Not moved: " + window);
	}

	protected JTextArea scriptArea() {
		return textArea(true);
	}

	protected JTextArea logArea() {
		return textArea(false);
	}

	private JTextArea textArea(boolean editable) {
		List<JTextArea> areas = new ArrayList<JTextArea>();
		collect(studio.getContentPane(), areas);
		for (JTextArea area : areas) {
			if (area.isEditable() == editable) {
				return area;
			}
		}
		return null;
	}

	private static void collect(Container parent, List<JTextArea> areas) {
		for (Component c : parent.getComponents()) {
			if (c instanceof JTextArea) {
				areas.add((JTextArea) c);
			} else if (c instanceof Container) {
				collect((Container) c, areas);
			}
		}
	}

	protected void setScript(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> scriptArea().setText(text));
	}

	protected String logText() throws Exception {
		String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> text[0] = logArea().getText());
		return text[0];
	}

	protected void click(Component c, int x, int y) throws Exception {
		Point p = c.getLocationOnScreen();
		robot.mouseMove(p.x + x, p.y + y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	/** A 40x30 picture unlike anything else on screen. */
	protected static BufferedImage picture() {
		BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 40, 30);
		g.setColor(new Color(0, 0, 200));
		g.fillRect(3, 3, 15, 10);
		g.setColor(new Color(200, 0, 0));
		g.fillOval(20, 12, 16, 16);
		g.setColor(Color.black);
		g.drawLine(0, 29, 39, 0);
		g.dispose();
		return img;
	}

	/**
	 * Shows the picture at 1040,20 on a white window at 1020,0, clear of the Studio where it opens
	 * (0,0, 1000x700).
	 */
	protected void showTarget() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			target = new JFrame("Target");
			target.setUndecorated(true);
			target.getContentPane().setLayout(null);
			target.getContentPane().setBackground(Color.white);
			JLabel label = new JLabel(new ImageIcon(picture()));
			label.setBounds(20, 20, 40, 30);
			target.getContentPane().add(label);
			target.setBounds(1020, 0, 240, 240);
			target.setVisible(true);
		});
		Thread.sleep(500);
	}

	/** Once the Studio's capture shows its shot of the screen, drags over it from x,y to toX,toY. */
	protected void drag(int x, int y, int toX, int toY) throws Exception {
		waitFor(() -> {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && ((JDialog) w).isUndecorated() && w.isShowing() && w.getWidth() > 1000) {
					return w;
				}
			}
			return null;
		});
		Thread.sleep(300);
		robot.mouseMove(x, y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 10; i++) {
			robot.mouseMove(x + (toX - x) * i / 10, y + (toY - y) * i / 10);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	protected static void assertNear(Point expected, Point actual, int distance) {
		assertTrue(expected.distance(actual) <= distance, expected + " ~ " + actual);
	}
}
