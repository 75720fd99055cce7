/*
 * Lets the user choose an image for a command in one of three ways: take a new screen capture
 * through the parent window, browse for an existing file, or cancel. Each button handler records a
 * full path in filename and a folder-relative form in filenameRel, then hides the dialog. Because
 * the dialog is modal, a caller's setVisible(true) returns only after that, and the two getters
 * then give the choice.
 */
package dravotra;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JToolBar;

public class CaptureImageDialog extends JDialog {

	private String filename;
	private String filenameRel;
	private String dialogTitle;
	private DravoTra parent;
	/**
	 * Folder the browse dialog opens in; when it is null the FileDialog keeps its own default
	 * folder.
	 */
	String imagesDir = null;

	public CaptureImageDialog(DravoTra parent, String title) {
		// Sets the title and modality of the dialog
		super(parent, title, true);
		this.dialogTitle = title;
		this.parent = parent;
		imagesDir = DravoTra.getImagesDir();
		createGui();
	}

	public CaptureImageDialog(DravoTra parent, String title, String currentDirectory) {
		// Sets the title and modality of the dialog
		super(parent, title, true);
		this.dialogTitle = title;
		this.parent = parent;
		imagesDir = currentDirectory;
		createGui();
	}

	private void createGui() {
		setResizable(false);
		getContentPane().setLayout(new FlowLayout());
		getContentPane().add(createToolBar());
		// pack runs before centring so that getSize holds the real size; for example, a parent at
		// x=0 that is 1000 wide and a dialog 300 wide give x=350.
		pack();
		// Centre dialog
		Rectangle r = parent.getBounds();
		int x = r.x + (r.width - getSize().width) / 2;
		int y = r.y + (r.height - getSize().height) / 2;
		setLocation(x, y);
	}

	protected JToolBar createToolBar() {

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		final JButton capture = createButton("Capture", new ImageIcon("icons/camera.png"));
		capture.setToolTipText("Capture an image");
		JButton browse = createButton("Browse", new ImageIcon("icons/folder.png"));
		browse.setToolTipText("Select an existing image");
		JButton cancel = createButton("Cancel", new ImageIcon("icons/cancel.png"));

		toolBar.add(capture);
		toolBar.add(browse);
		toolBar.add(cancel);

		getContentPane().add(toolBar, BorderLayout.SOUTH);

		capture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setVisible(false);
				// The short pause after hiding lets the dialog leave the screen before the parent
				// captures it; an interrupt just ends the wait early.
				try { Thread.sleep(500); } catch (InterruptedException ie) {}
				long timestamp = System.currentTimeMillis();
				String filePath = DravoTra.getImageFolder() + "/" + timestamp + ".png";
				filename = filePath.replace('\\', '/');
				// Both names share the millisecond timestamp, so 1300000000000 gives
				// {ImageFolder}/1300000000000.png as the relative name.
				filenameRel = "{ImageFolder}/" + timestamp + ".png";
				parent.capture(filename);
			}
		});

		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				FileDialog fd = new FileDialog(parent, dialogTitle, FileDialog.LOAD);
				if (imagesDir != null) {
					fd.setDirectory(imagesDir);
				}
				fd.setVisible(true);
				// Both parts are null when the user closes the file dialog without choosing, and
				// then the earlier names stay as they were.
				if (fd.getFile() != null && fd.getDirectory() != null) {
					filename = DravoTra.getRelativeImageFilePath(fd.getDirectory() + fd.getFile(), false);
					filenameRel = DravoTra.getRelativeImageFilePath(fd.getDirectory() + fd.getFile(), true);

				}
				setVisible(false);
			}
		});

		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				filename = null;
				filenameRel = null;
				setVisible(false);
			}
		});

		return toolBar;
	}

	protected JButton createButton(String label, Icon icon) {

		JButton button = new JButton(label);
		button.setIcon(icon);
		return button;
	}

	public String getFilename() {

		return filename;
	}

	public String getFilenameRel() {

		return filenameRel;
	}
}
