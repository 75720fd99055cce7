package dravotra;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import veldavik.Box;
import veldavik.ScriptLogger;
import veldavik.ScriptRunner;
import veldavik.ScriptRunnerInterface;

/**
 * VeldaVik Studio, the script editor: the script in a text area, its commands in a list beside it
 * and the log of a run below. It runs, records and captures, and opens the dialogs that edit a
 * command. Settings are kept in studio.properties in the working folder.
 */
public class DravoTra extends JFrame implements ResponseInterface, RecorderListener, ScriptRunnerInterface {
	private static final String PRODUCT_AND_VERSION = "VeldaVik Studio 1.0";
	private static final String PROPERTIES_FILENAME = "studio.properties";

	private Properties properties = new Properties();
	private JTextArea scriptArea;
	private DefaultListModel<JPanel> commandModel = new DefaultListModel<JPanel>();
	private JList<JPanel> commandList;
	/**
	 * One item a command line, in the order of the list, each knowing its line in the text.
	 */
	private List<CommandItem> commandItems = new ArrayList<CommandItem>();
	/**
	 * The command a property dialog edits; updateSelectedCommand rewrites its line.
	 */
	private CommandItem selectedCommand = null;
	private JTextArea logArea;
	private String filename = null;
	private ScriptRunner scriptRunner = null;
	/**
	 * A run from the Studio also writes the logs and the report, as the command line does.
	 */
	private ScriptLogger scriptLogger = new ScriptLogger();
	private CaptureInterface capturedListener = null;

	public DravoTra() {
		super(PRODUCT_AND_VERSION);
		try {
			FileInputStream in = new FileInputStream(PROPERTIES_FILENAME);
			properties.load(in);
			in.close();
		} catch (Exception e) {
		}
		createGui();
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DravoTra studio = new DravoTra();
				studio.setVisible(true);
				if (!"no".equals(studio.getProperties().getProperty("welcome_first_time", "yes"))) {
					studio.getProperties().setProperty("welcome_first_time", "no");
					new WelcomeDialog(studio).setVisible(true);
				}
			}
		});
	}

	private void createGui() {
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		addMenuItem(fileMenu, "New", e -> newScript());
		addMenuItem(fileMenu, "Open", e -> open());
		addMenuItem(fileMenu, "Save", e -> save());
		addMenuItem(fileMenu, "Save As", e -> saveAs());
		addMenuItem(fileMenu, "Exit", e -> exit());
		menuBar.add(fileMenu);
		JMenu scriptMenu = new JMenu("Script");
		addMenuItem(scriptMenu, "Run", e -> run());
		addMenuItem(scriptMenu, "Stop", e -> stop());
		addMenuItem(scriptMenu, "Record", e -> new RecorderDialogNonWindows(this).showDialog(this, this));
		addMenuItem(scriptMenu, "Insert Image", e -> insertImage());
		addMenuItem(scriptMenu, "Record Keys", e -> recordKeys());
		addMenuItem(scriptMenu, "Properties", e -> editProperties());
		menuBar.add(scriptMenu);
		JMenu helpMenu = new JMenu("Help");
		addMenuItem(helpMenu, "About", e -> new AboutDialog(this).setVisible(true));
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		scriptArea = new JTextArea();
		// The list follows the text a moment after each change
		final Timer refreshTimer = new Timer(300, e -> refreshCommands());
		refreshTimer.setRepeats(false);
		scriptArea.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				refreshTimer.restart();
			}

			public void removeUpdate(DocumentEvent e) {
				refreshTimer.restart();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});

		commandList = new JList<JPanel>(commandModel);
		commandList.setCellRenderer(new CommandCellRenderer());
		commandList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					editProperties();
				}
			}
		});

		logArea = new JTextArea();
		logArea.setEditable(false);

		JSplitPane scriptPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(scriptArea), new JScrollPane(commandList));
		scriptPane.setResizeWeight(0.5);
		JSplitPane mainPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scriptPane, new JScrollPane(logArea));
		mainPane.setResizeWeight(0.75);
		getContentPane().add(mainPane, BorderLayout.CENTER);
		setSize(1000, 700);
	}

	private static void addMenuItem(JMenu menu, String text, ActionListener action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(action);
		menu.add(item);
	}

	public String getProductAndVersion() {
		return PRODUCT_AND_VERSION;
	}

	public Properties getProperties() {
		return properties;
	}

	/**
	 * The folder scripts name {ImageFolder}, the same as the engine's.
	 */
	public static String getImageFolder() {
		return "images";
	}

	public static String getImagesDir() {
		return new File(getImageFolder()).getAbsolutePath();
	}

	/**
	 * For a file in the image folder: "{ImageFolder}/name" when relative, else the image folder
	 * path and the name. Any other file keeps its path, with '/' as separator.
	 */
	public static String getRelativeImageFilePath(String path, boolean relative) {
		File file = new File(path).getAbsoluteFile();
		if (new File(getImagesDir()).toPath().normalize().equals(file.toPath().getParent().normalize())) {
			return (relative ? "{ImageFolder}" : getImageFolder()) + "/" + file.getName();
		}
		return path.replace('\\', '/');
	}

	public void setCapturedListener(CaptureInterface capturedListener) {
		this.capturedListener = capturedListener;
	}

	/**
	 * Hides the editor, shows a shot of the whole screen and lets the user drag a rectangle over
	 * it. The rectangle is saved as PNG to filename and, once the editor shows again, handed to
	 * the captured listener, so that the dialog it shows stands above the editor; the list then
	 * shows the new picture. Returns when done.
	 */
	public void capture(final String filename) {
		boolean shown = isVisible();
		setVisible(false);
		final BufferedImage[] captured = new BufferedImage[1];
		try {
			Thread.sleep(300);
			Rectangle bounds = new Rectangle();
			for (GraphicsDevice screen : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
				bounds = bounds.union(screen.getDefaultConfiguration().getBounds());
			}
			final BufferedImage shot = new Robot().createScreenCapture(bounds);
			final JDialog overlay = new JDialog(this, true);
			overlay.setUndecorated(true);
			final Rectangle drag = new Rectangle();
			final JPanel panel = new JPanel() {
				public void paintComponent(Graphics g) {
					g.drawImage(shot, 0, 0, null);
					g.setColor(Color.red);
					g.drawRect(drag.x, drag.y, drag.width, drag.height);
				}
			};
			MouseAdapter dragger = new MouseAdapter() {
				private int startX, startY;

				public void mousePressed(MouseEvent e) {
					startX = e.getX();
					startY = e.getY();
				}

				public void mouseDragged(MouseEvent e) {
					drag.setBounds(Math.min(startX, e.getX()), Math.min(startY, e.getY()), Math.abs(e.getX() - startX), Math.abs(e.getY() - startY));
					panel.repaint();
				}

				public void mouseReleased(MouseEvent e) {
					mouseDragged(e);
					Rectangle cut = drag.intersection(new Rectangle(0, 0, shot.getWidth(), shot.getHeight()));
					if (cut.width > 0 && cut.height > 0) {
						captured[0] = shot.getSubimage(cut.x, cut.y, cut.width, cut.height);
						overlay.dispose();
						try {
							ImageIO.write(captured[0], "png", new File(filename));
						} catch (Exception ex) {
							log("Failed to save image: " + ex.toString());
						}
					}
				}
			};
			panel.addMouseListener(dragger);
			panel.addMouseMotionListener(dragger);
			overlay.getContentPane().add(panel);
			overlay.setBounds(bounds);
			overlay.setVisible(true);
		} catch (Exception e) {
			log("Capture failed: " + e.toString());
		}
		setVisible(shown);
		if (captured[0] != null && capturedListener != null) {
			capturedListener.captured(captured[0], filename);
			refreshCommands();
		}
	}

	/**
	 * The box around x, y whose edges lie on plain background: each side moves out while the
	 * pixels along it differ (strict: any difference; else a step of more than a fading one).
	 */
	public static Box detectBox(BufferedImage img, int x, int y, int l, int t, int r, int b, boolean strict) {
		return growBox(img, x, y, l, t, r, b, img.getWidth(), img.getHeight(), strict, false);
	}

	/**
	 * The plain area around x, y, coloured as x, y, with its border: each side moves out while the
	 * pixels along it all have that colour, up to maxW by maxH.
	 */
	public static Box detectSolidBox(BufferedImage img, int x, int y, int l, int t, int r, int b, int maxW, int maxH, boolean strict) {
		return growBox(img, x, y, l, t, r, b, maxW, maxH, strict, true);
	}

	/**
	 * As detectBox, up to maxW by maxH, for content on a background that fades.
	 */
	public static Box detectFadingBox(BufferedImage img, int x, int y, int l, int t, int r, int b, int maxW, int maxH, boolean strict) {
		return growBox(img, x, y, l, t, r, b, maxW, maxH, strict, false);
	}

	/**
	 * Starts from the box l, t, r, b pixels around x, y and moves each side out by one pixel while
	 * it should grow, until no side moves, the image ends or the box reaches maxW by maxH.
	 */
	private static Box growBox(BufferedImage img, int x, int y, int l, int t, int r, int b, int maxW, int maxH, boolean strict, boolean solid) {
		int x1 = Math.max(0, x - l);
		int y1 = Math.max(0, y - t);
		int x2 = Math.min(img.getWidth() - 1, x + r);
		int y2 = Math.min(img.getHeight() - 1, y + b);
		int colour = img.getRGB(Math.min(Math.max(x, 0), img.getWidth() - 1), Math.min(Math.max(y, 0), img.getHeight() - 1));
		// A solid box checks its sides without their ends, which may lie on the border already
		int inset = solid ? 1 : 0;
		boolean moved = true;
		while (moved) {
			moved = false;
			boolean wider = x2 - x1 + 1 < maxW;
			boolean higher = y2 - y1 + 1 < maxH;
			if (wider && x1 > 0 && growSide(img, x1, y1 + inset, x1, y2 - inset, colour, strict, solid)) {
				x1--;
				moved = true;
			}
			if (wider && x2 < img.getWidth() - 1 && x2 - x1 + 1 < maxW && growSide(img, x2, y1 + inset, x2, y2 - inset, colour, strict, solid)) {
				x2++;
				moved = true;
			}
			if (higher && y1 > 0 && growSide(img, x1 + inset, y1, x2 - inset, y1, colour, strict, solid)) {
				y1--;
				moved = true;
			}
			if (higher && y2 < img.getHeight() - 1 && y2 - y1 + 1 < maxH && growSide(img, x1 + inset, y2, x2 - inset, y2, colour, strict, solid)) {
				y2++;
				moved = true;
			}
		}
		return new Box(x1, y1, x2 + 1, y2 + 1);
	}

	/**
	 * A solid box grows while its side has the colour throughout; any other box while its side is
	 * not plain.
	 */
	private static boolean growSide(BufferedImage img, int fromX, int fromY, int toX, int toY, int colour, boolean strict, boolean solid) {
		int previous = solid ? colour : img.getRGB(fromX, fromY);
		for (int y = fromY; y <= toY; y++) {
			for (int x = fromX; x <= toX; x++) {
				int rgb = img.getRGB(x, y);
				if (!sameColour(rgb, previous, strict)) {
					return !solid;
				}
				if (!solid) {
					previous = rgb;
				}
			}
		}
		return solid;
	}

	private static boolean sameColour(int a, int b, boolean strict) {
		if (strict) {
			return (a & 0xFFFFFF) == (b & 0xFFFFFF);
		}
		for (int shift = 0; shift <= 16; shift += 8) {
			if (Math.abs(((a >> shift) & 0xFF) - ((b >> shift) & 0xFF)) > 24) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rewrites the line of the command a property dialog edits from its parameters. Images and
	 * parameters holding a space are quoted.
	 */
	public void updateSelectedCommand(List<CommandParameterItem> parameters) {
		if (selectedCommand == null) {
			return;
		}
		StringBuffer line = new StringBuffer();
		for (CommandParameterItem parameter : parameters) {
			String text = parameter.toString();
			if (line.length() > 0) {
				line.append(' ');
			}
			if (parameter.isImage() || text.indexOf(' ') >= 0) {
				line.append('"').append(text).append('"');
			} else {
				line.append(text);
			}
		}
		try {
			int start = scriptArea.getLineStartOffset(selectedCommand.getStartLine());
			int end = scriptArea.getLineEndOffset(selectedCommand.getStartLine());
			String old = scriptArea.getText(start, end - start);
			scriptArea.replaceRange(line + (old.endsWith("\n") ? "\n" : ""), start, end);
		} catch (Exception e) {
			log("Failed to update the command: " + e.toString());
		}
		selectedCommand.setCommandLine(line.toString());
		refreshCommands();
	}

	/**
	 * A command of the script with its parameters; an image parameter gets its file, with
	 * {ImageFolder} resolved, and the image itself when it loads.
	 */
	private static CommandItem parseCommand(String line, int lineNo) {
		CommandItem item = new CommandItem(line);
		item.setStartLine(lineNo);
		item.setEndLine(lineNo);
		// Read as the engine reads a line
		for (String token : ScriptRunner.splitString(line, ' ', '"', '"', false, false, true)) {
			if (ScriptRunner.isImage(token)) {
				String path = token.replace("{ImageFolder}", getImageFolder());
				BufferedImage image = null;
				try {
					image = ImageIO.read(new File(path));
				} catch (Exception e) {
				}
				item.addCommandParameter(new CommandParameterItem(token, path, image));
			} else {
				item.addCommandParameter(new CommandParameterItem(token));
			}
		}
		return item;
	}

	private void refreshCommands() {
		int selected = commandList.getSelectedIndex();
		commandItems = new ArrayList<CommandItem>();
		commandModel.clear();
		String[] lines = scriptArea.getText().split("\n", -1);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() == 0 || line.startsWith("//")) {
				continue;
			}
			CommandItem item = parseCommand(line, i);
			commandItems.add(item);
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			for (CommandParameterItem parameter : item.getCommandParameters()) {
				MyJLabel label;
				if (parameter.getImage() != null) {
					label = new MyJLabel(new ImageIcon(parameter.getImage()), JLabel.LEFT);
					label.setFilename(parameter.getFilepath());
				} else {
					label = new MyJLabel(parameter.toString());
				}
				panel.add(label);
			}
			commandModel.addElement(panel);
		}
		if (selected >= 0 && selected < commandModel.size()) {
			commandList.setSelectedIndex(selected);
		}
	}

	/**
	 * Opens the dialog for the command selected in the list, or else on the caret's line: the
	 * point dialog for a mouse move, the verify dialog for a check, or the script it calls.
	 */
	private void editProperties() {
		refreshCommands();
		CommandItem item = null;
		int index = commandList.getSelectedIndex();
		if (index >= 0) {
			item = commandItems.get(index);
		} else {
			try {
				int caretLine = scriptArea.getLineOfOffset(scriptArea.getCaretPosition());
				for (CommandItem commandItem : commandItems) {
					if (commandItem.getStartLine() == caretLine) {
						item = commandItem;
					}
				}
			} catch (Exception e) {
			}
		}
		if (item == null) {
			return;
		}
		selectedCommand = item;
		List<CommandParameterItem> parameters = item.getCommandParameters();
		if (MouseMoveDialog.isValidParameters(parameters)) {
			new MouseMoveDialog(this, parameters).showDialog(this);
		} else if (VerifyDialog.isValidParameters(parameters)) {
			new VerifyDialog(this, parameters).showDialog(this);
		} else {
			for (CommandParameterItem parameter : parameters) {
				if (parameter.isScript()) {
					load(parameter.getCommandParameter());
					return;
				}
			}
		}
	}

	private void insertImage() {
		CaptureImageDialog dialog = new CaptureImageDialog(this, "Insert Image");
		dialog.setVisible(true);
		if (dialog.getFilenameRel() != null && new File(dialog.getFilename()).exists()) {
			scriptArea.replaceSelection("\"" + dialog.getFilenameRel() + "\"");
		}
	}

	private void recordKeys() {
		TextInputDialog dialog = new TextInputDialog(this);
		dialog.setVisible(true);
		if (dialog.getText().length() > 0) {
			try {
				scriptArea.setCaretPosition(scriptArea.getLineStartOffset(scriptArea.getLineOfOffset(scriptArea.getCaretPosition())));
			} catch (Exception e) {
			}
			scriptArea.replaceSelection("Write \"" + dialog.getText() + "\"\n");
		}
	}

	private void newScript() {
		scriptArea.setText("");
		filename = null;
		setTitle(PRODUCT_AND_VERSION);
	}

	private void open() {
		JFileChooser chooser = new JFileChooser(new File(".").getAbsoluteFile());
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			load(chooser.getSelectedFile().getPath());
		}
	}

	private void load(String path) {
		try {
			scriptArea.setText(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
			scriptArea.setCaretPosition(0);
			filename = path;
			setTitle(PRODUCT_AND_VERSION + " - " + path);
		} catch (Exception e) {
			log("Failed to open " + path + ": " + e.toString());
		}
	}

	private void save() {
		if (filename == null) {
			saveAs();
			return;
		}
		try {
			Files.write(new File(filename).toPath(), scriptArea.getText().getBytes("UTF-8"));
		} catch (Exception e) {
			log("Failed to save " + filename + ": " + e.toString());
		}
	}

	private void saveAs() {
		JFileChooser chooser = new JFileChooser(new File(".").getAbsoluteFile());
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			filename = chooser.getSelectedFile().getPath();
			setTitle(PRODUCT_AND_VERSION + " - " + filename);
			save();
		}
	}

	private void exit() {
		try {
			FileOutputStream out = new FileOutputStream(PROPERTIES_FILENAME);
			properties.store(out, PRODUCT_AND_VERSION);
			out.close();
		} catch (Exception e) {
		}
		dispose();
		System.exit(0);
	}

	/**
	 * Runs the script as it stands in the editor on a thread of its own; one run at a time. The
	 * list's pictures are on the screen too, where the run would find them: the list is hidden
	 * for the run, which starts once the list is painted away.
	 */
	private void run() {
		if (scriptRunner != null) {
			return;
		}
		logArea.setText("");
		final String script = scriptArea.getText();
		final String name = filename != null ? filename : "Untitled.txt";
		commandList.setVisible(false);
		scriptRunner = new ScriptRunner(this);
		final Thread runThread = new Thread() {
			public void run() {
				scriptRunner.runScript(name, script, "");
				scriptRunner = null;
				SwingUtilities.invokeLater(() -> commandList.setVisible(true));
			}
		};
		SwingUtilities.invokeLater(() -> runThread.start());
	}

	private void stop() {
		ScriptRunner runner = scriptRunner;
		if (runner != null) {
			runner.setStop(true);
		}
	}

	private void log(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				logArea.append(message + "\n");
			}
		});
	}

	public void closeDialog() {
		selectedCommand = null;
	}

	/**
	 * Adds the recorded lines at the end of the script.
	 */
	public void recordedScript(final String script) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String text = scriptArea.getText();
				if (text.length() > 0 && !text.endsWith("\n")) {
					scriptArea.append("\n");
				}
				scriptArea.append(script);
			}
		});
	}

	public void imagesRecorded(List<String> filenames) {
		log("Recorded screen shots: " + filenames);
	}

	public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed) {
		log("Line " + lineNo + (passed ? " passed: " : " failed: ") + message);
		scriptLogger.stepExecutionStatus(scriptFilename, message, lineNo, passed);
	}

	public void executionLogMessage(String scriptFilename, String message, int lineNo) {
		log(message);
		scriptLogger.executionLogMessage(scriptFilename, message, lineNo);
	}

	public void errorLogMessage(String scriptFilename, String message, int lineNo) {
		log("Error" + (lineNo > 0 ? " in line " + lineNo : "") + ": " + message);
		scriptLogger.errorLogMessage(scriptFilename, message, lineNo);
	}

	public void scriptStarted(String scriptFilename) {
		log("Script started");
		scriptLogger.scriptStarted(scriptFilename);
	}

	public void scriptFailed(String scriptFilename) {
		log("Script failed");
		scriptLogger.scriptFailed(scriptFilename);
	}

	public void scriptCompleted(String scriptFilename) {
		log("Script completed");
		scriptLogger.scriptCompleted(scriptFilename);
	}

	public void scriptStopped(String scriptFilename) {
		log("Script stopped");
		scriptLogger.scriptStopped(scriptFilename);
	}
}
