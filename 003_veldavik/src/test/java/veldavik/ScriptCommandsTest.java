/*
 * Lays components out with show, runs a short script through run, then checks the effect on the
 * real screen, mouse pointer, clipboard or file system, or in the recorded steps and errors.
 * Screen positions are the frame offset 100,100 plus a component's bounds, so a 40x30 picture at
 * 20,20 occupies 120,120 to 160,150 with its centre at 140,135. label wraps either text or an
 * image, and dialog12 gives the label the pixel size the engine renders 12-point text at, so text
 * searches see the same glyphs the label paints.
 */
package veldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The script commands, each run through ScriptRunner against a real window at 100,100.
 */
public class ScriptCommandsTest extends EngineTestSupport {

	private static JLabel label(Object content, int x, int y, int width, int height) {
		// Anything other than a String is cast to an Image; other types throw ClassCastException.
		JLabel label = content instanceof String ? new JLabel((String) content) : new JLabel(new ImageIcon((java.awt.Image) content));
		label.setBounds(x, y, width, height);
		return label;
	}

	// 12 points as imageFromText turns them into pixels
	private static Font dialog12() {
		// At 96 dpi this is 12*96/72 = 16 pixels.
		return new Font("Dialog", Font.PLAIN, (int) Math.round(12 * Toolkit.getDefaultToolkit().getScreenResolution() / 72.0));
	}

	@Test
	void mouseMovesToImageAndRelative() throws Exception {
		String image = save(picture(0), "p0.png");
		show(label(picture(0), 20, 20, 40, 30));
		assertTrue(run("MouseMove \"" + image + "\""), errors.toString());
		// The picture's centre.
		assertEquals(new Point(140, 135), mouse());
		// Unsigned 0 100 is expected to land on the picture's left edge at its bottom, 120+0 and
		// 120+30 = 120,150, as 0% and 100% of its size; the relative move then gives 130,155.
		assertTrue(run("MouseMove \"" + image + "\" 0 100\nMouseMoveRelative 10 5"));
		assertEquals(new Point(130, 155), mouse());
		// Signed offsets count from the centre: 140+5, 135-5.
		assertTrue(run("WaitMouseMove \"" + image + "\" +5 -5"));
		assertEquals(new Point(145, 130), mouse());
	}

	@Test
	void indexPositionPicksMatchInReadingOrder() throws Exception {
		String image = save(picture(0), "p0.png");
		// The first copy lies on a corner of the search's rings, which are visited twice
		show(label(picture(0), 200, 100, 40, 30), label(picture(0), 20, 20, 40, 30));
		// Counting from 0 in reading order, index 1 is the lower copy at screen 300,200 with
		// centre 320,215; with only two copies index 2 finds nothing and the script fails.
		assertTrue(run("IndexPosition 1\nMouseMove \"" + image + "\""), errors.toString());
		assertEquals(new Point(320, 215), mouse());
		assertFalse(run("IndexPosition 2\nMouseMove \"" + image + "\""));
	}

	@Test
	void mouseClicksPressButton() throws Exception {
		AtomicInteger clicks = new AtomicInteger();
		JButton button = new JButton("Press");
		button.setBounds(20, 60, 100, 30);
		button.addActionListener(e -> clicks.incrementAndGet());
		show(button);
		// 170,175 is the centre of the button at screen 120,160 (100x30); the click and the
		// press-release pair each fire one action, and the right click fires none.
		assertTrue(run("MouseMove 170 175\nMouseLeftClick\nMouseLeftPress\nMouseLeftRelease\nMouseRightClick"));
		Thread.sleep(300);
		assertEquals(2, clicks.get());
	}

	@Test
	void mouseMovesToTextOnScreen() throws Exception {
		JLabel text = label("Target", 20, 120, 150, 30);
		text.setFont(dialog12());
		show(text);
		assertTrue(run("MouseMoveText Dialog 12 plain Target"), errors.toString());
		Point p = mouse();
		// The label spans screen 120 to 270 and 220 to 250, with the text at its left end.
		assertTrue(p.x > 120 && p.x < 190 && p.y > 220 && p.y < 250, p.toString());
		assertFalse(run("WaitText Dialog 12 plain Missing"));
	}

	@Test
	void readTextReadsNumberIntoParameter() throws Exception {
		String anchor = save(picture(1), "p1.png");
		JLabel number = label("7,890.01 25", 60, 100, 200, 30);
		number.setFont(dialog12());
		show(label(picture(1), 20, 100, 40, 30), number);
		// Offset 40,0 from the anchor's corner at 120,200 gives the number label's corner at
		// 160,200; num keeps digits with their comma, dot and space.
		assertTrue(run("ReadText Dialog 12 plain \"" + anchor + "\" 40 0 150 30 num\nSet got {ReadText}"), errors.toString());
		assertTrue(steps.contains("Set got 7,890.01 25"), steps.toString());
		// greek is refused as a character set, with an "Invalid CharSet" error.
		assertFalse(run("ReadText Dialog 12 plain \"" + anchor + "\" 40 0 150 30 greek"));
		assertTrue(errors.get(errors.size() - 1).startsWith("Invalid CharSet"));
	}

	@Test
	void keyboardAndClipboardWriteIntoField() throws Exception {
		JTextField field = new JTextField();
		field.setBounds(20, 70, 200, 25);
		show(field);
		// 150,182 lies inside the field at screen 120,170; the backslash makes [x] literal text
		// rather than a key name, [BACKSPACE] removes the z, and Copy fills the clipboard without
		// typing.
		assertTrue(run("MouseMove 150 182\nMouseLeftClick\nWrite \"Ab c1\"\nWrite \"\\[x]\"\nPaste \"xy\"\nType \"z[BACKSPACE]q!\"\nCopy \"copied\""));
		Thread.sleep(300);
		assertEquals("Ab c1[x]xyq!", field.getText());
		assertEquals("copied", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
	}

	@Test
	void checksVerifyImages() throws Exception {
		String image = save(picture(0), "p0.png");
		String absent = save(picture(4), "p4.png");
		show(label(picture(0), 20, 20, 40, 30));
		// Verify with 140,135 also demands the picture's centre there, which is why 300,300 fails
		// below.
		assertTrue(run("Verify \"" + image + "\"\nVerify \"" + image + "\" 140 135\nWaitVerify \"" + image + "\"\nVerifyNot \"" + absent + "\"\nWait 10"), errors.toString());
		assertFalse(run("Verify \"" + image + "\" 300 300"));
		assertFalse(run("VerifyNot \"" + image + "\""));
		assertTrue(errors.get(errors.size() - 1).startsWith("Verification failed"));
	}

	@Test
	void settingsChangeHowLinesRun() throws Exception {
		String image = save(picture(0), "p0.png");
		show(label(picture(0), 20, 20, 40, 30));
		assertFalse(run("Sensitivity 0"));
		assertEquals("Please specify a Sensitivity between 1 and 100", errors.get(0));
		// With StopIfFailed No the failed Verify does not stop the later line, and the script
		// still ends true.
		assertTrue(run("StopIfFailed No\nVerify \"{ImageFolder}/none.png\"\nSet after yes"));
		assertTrue(steps.contains("Set after yes"));
		new File("imageAnalysis.png").delete();
		// The analysis images are written to the working folder.
		assertTrue(run("DisplayImageAnalysis Yes\nMode Fast\nVerify \"" + image + "\""));
		assertTrue(new File("imageAnalysis.png").exists() && new File("screenAnalysis.png").exists());
		assertTrue(run("UniquePosition Yes\nVerify \"" + image + "\""), errors.toString());
		show(label(picture(0), 20, 20, 40, 30), label(picture(0), 200, 20, 40, 30));
		// With two copies on screen the unique-position check fails.
		assertFalse(run("UniquePosition Yes\nVerify \"" + image + "\""));
		long start = System.currentTimeMillis();
		// Timeout 1 must make WaitVerify give up well inside 10 s.
		assertFalse(run("Timeout 1\nWaitVerify \"" + save(picture(4), "p4.png") + "\""));
		assertTrue(System.currentTimeMillis() - start < 10000);
		// A step delay over a minute holds the next line that long, without failing it
		Thread slow = new Thread(() -> run("StepDelay 60001\nSet late 1"));
		// Daemon so the sleeping run cannot keep the JVM alive after the tests.
		slow.setDaemon(true);
		slow.start();
		slow.join(2000);
		assertTrue(slow.isAlive());
	}

	@Test
	void startRunsProgramInWorkingDirectory() throws Exception {
		File dir = new File("started").getAbsoluteFile();
		dir.mkdirs();
		File program = new File(dir, "mark.sh");
		// touch writes started.flag relative to the working folder, so the flag appears in dir
		// only if Start used WorkingDirectory; the loop then waits up to 5 s.
		write(program.getPath(), "#!/bin/sh\ntouch started.flag\n");
		program.setExecutable(true);
		new File(dir, "started.flag").delete();
		assertTrue(run("WorkingDirectory \"" + dir + "\"\nStart \"" + program + "\""));
		for (int i = 0; i < 50 && !new File(dir, "started.flag").exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(new File(dir, "started.flag").exists());
		assertFalse(run("Start no-such-program"));
		assertEquals("Failed to start: no-such-program", errors.get(0));
	}

	@Test
	void callRunsChildScripts() throws Exception {
		String image = save(picture(0), "p0.png");
		show(label(picture(0), 20, 20, 40, 30));
		write("child.txt", "Set fromChild {p}\n");
		// Call 2 runs the child twice with p=7; CallIf runs it because the picture is shown and
		// CallIfNot skips it, giving 3 child steps.
		assertTrue(run("Call 2 p=7 child.txt\nCallIf \"" + image + "\" p=8 child.txt\nCallIfNot \"" + image + "\" p=9 child.txt"));
		assertEquals(3, steps.stream().filter(s -> s.startsWith("Set fromChild")).count());
		assertTrue(steps.contains("Set fromChild 8") && !steps.contains("Set fromChild 9"));
		write("failing.txt", "Sensitivity 0\n");
		// A failing child fails the calling script.
		assertFalse(run("Call failing.txt"));
	}

	@Test
	void searchClicksUntilImageShows() throws Exception {
		String button = save(picture(2), "p2.png");
		String target = save(picture(3), "p3.png");
		// The target stays hidden until the borderless button, showing only picture 2, is pressed;
		// Search is expected to press it, and WaitVerify then finds the revealed target.
		JLabel hidden = label(picture(3), 200, 20, 40, 30);
		hidden.setVisible(false);
		JButton show = new JButton(new ImageIcon(picture(2)));
		show.setBorder(null);
		show.setBounds(20, 20, 40, 30);
		show.addActionListener(e -> hidden.setVisible(true));
		show(show, hidden);
		assertTrue(run("Search \"" + button + "\"\nTimeout 10\nWaitVerify \"" + target + "\""), errors.toString());
	}

	@Test
	void captureSavesImageAndRegionLimitsSearch() throws Exception {
		String image = save(picture(0), "p0.png");
		show(label(picture(0), 20, 20, 40, 30));
		// Captures 40x30 at the pointer on the picture's centre; the file path is read back from
		// the logged step.
		assertTrue(run("MouseMove 140 135\nCapture 40 30\nVerify \"{CapturedImage}\"\nSet file {CapturedImage}"));
		String file = steps.get(steps.size() - 1).substring("Set file ".length());
		assertEquals(40, javax.imageio.ImageIO.read(new File(file)).getWidth());
		// Region 100,100 100x100 contains the picture at 120,120 to 160,150, while 200,200 100x100
		// excludes it, so that Verify fails.
		assertTrue(run("Region 100 100 100 100\nMouseMove \"" + image + "\""));
		assertEquals(new Point(140, 135), mouse());
		assertFalse(run("Region 200 200 100 100\nVerify \"" + image + "\""));
	}
}
