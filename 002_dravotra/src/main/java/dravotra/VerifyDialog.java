/*
 * Shows the image attached to a verify-style command in a non-modal dialog, centred over the main
 * window, so the user can recapture it or load a replacement from disk. showDialog first checks
 * the parameter list with isValidParameters, then builds the panel and toolbar and shows the
 * dialog. Recapture hides the dialog and registers it with the parent as the capture listener; the
 * parent answers through captured(), which shows the dialog again with the new image. Load writes
 * the chosen relative path into the image parameter and passes the whole list back to the parent
 * through updateSelectedCommand. closeDialog removes the listener and tells the response object
 * that the dialog has closed.
 */
package dravotra;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * The class is registered with the parent as its capture listener. Each toolbar button has its own
 * anonymous listener, so the class-level actionPerformed has nothing to do.
 */
public class VerifyDialog extends JDialog implements ActionListener, CaptureInterface {
	private final static int CAPTURE_WIDTH = 400;
	private final static int CAPTURE_HEIGHT = 300;
	private String filename;
	private String filenameRel;
	String imagesDir = null;
	private ResponseInterface response;
	private JPanel fullScreenPanel;
	private BufferedImage imageBuffer = null;	
	private VerifyDialog thisDialog;
	private DravoTra parent;
	private BufferedImage currentImage = null;
	private String currentImageFilename = null;
	/**
	 * Index 0 holds the command name and index 1 the image parameter, as isValidParameters
	 * requires.
	 */
	private List<CommandParameterItem> parameters;
	
	public VerifyDialog(DravoTra parent, List<CommandParameterItem> parameters) {
		super(parent, "Properties", false);
		this.parent = parent;
		this.parameters = parameters;
	}
		
	/**
	 * Returns false without building or showing anything when the parameters fail validation or
	 * carry no image, and true once the dialog is visible. Because the dialog is non-modal,
	 * setVisible returns at once.
	 */
	public boolean showDialog(ResponseInterface response) {
		if (!isValidParameters(parameters)) {
			return false;
		}
		currentImageFilename = parameters.get(1).getFilepath();
		currentImage = parameters.get(1).getImage();		
		if (currentImage == null) {
			return false;
		}
		// Keeps a reference to the dialog itself, because inside the anonymous listeners "this" is
		// the listener.
		this.thisDialog = this;
		createGui();
		setVisible(true);
		this.response = response;
		return true;
	}
	
	private  void createGui() {
		List<Image> imageIcons = new ArrayList<Image>();
		imageIcons.add(new ImageIcon("icons/preferences.png").getImage());
		setIconImages(imageIcons);
		setResizable(false);
		this.addWindowListener(new WindowEventHandler());
		this.setLayout(new BorderLayout());

		// Draws the current image centred in the panel: a 420x320 panel holding a 400x300 image
		// puts it at (10, 10). update calls paint directly, so the background is not cleared
		// first.
		fullScreenPanel = new JPanel() {
			public void update(Graphics g) {
				paint(g);
			}
			public void paintComponent(Graphics g) {
				int x = (getSize().width - currentImage.getWidth()) / 2;
				int y = (getSize().height - currentImage.getHeight()) / 2;
				g.drawImage(currentImage, x, y, this);
			}
		};
		
		fullScreenPanel.setOpaque(false);
		// The extra 20 pixels leave a 10-pixel margin on each side at the preferred size. The
		// scroll pane adds bars only when the panel is larger than its view.
		fullScreenPanel.setPreferredSize(new Dimension(currentImage.getWidth() +  20, currentImage.getHeight() + 20));
	    JScrollPane scrollPane = new JScrollPane(fullScreenPanel);		    
	    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);		     
	    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);		
	    
		fullScreenPanel.prepareImage(imageBuffer, fullScreenPanel);			
		fullScreenPanel.repaint();		

		getContentPane().add(scrollPane, BorderLayout.CENTER);
		
	    JPanel buttonPanel = new JPanel();
	    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
	    buttonPanel.add(createToolBar());
	    getContentPane().add(buttonPanel, BorderLayout.SOUTH);	
	    this.pack();
		// Centres the packed dialog on the parent: with the parent at x=100 and 800 wide, a dialog
		// 420 wide gets x = 100 + 400 - 210 = 290.
		Rectangle r = parent.getBounds();  
	    this.setLocation(r.x + (r.width / 2) - this.getSize().width / 2, r.y + (r.height/2) - this.getSize().height/2);
	}
	
	class WindowEventHandler extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			closeDialog();
		}
	}

	protected JToolBar createToolBar() {
		final JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		
		JButton capture = createButton("Recapture", new ImageIcon("icons/camera.png"));
		capture.setToolTipText("Recapture the image");
		JButton browse = createButton("Load", new ImageIcon("icons/folder.png"));
		browse.setToolTipText("Load an existing image");
		JButton cancel = createButton("Close", new ImageIcon("icons/cancel.png"));
		
		toolBar.add(capture);
		toolBar.add(browse);			
		toolBar.add(cancel);	
		
		getContentPane().add(toolBar, BorderLayout.SOUTH);
		
		capture.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Hides the dialog and waits half a second before asking for the capture, so the
				// window can leave the screen first.
				VerifyDialog.this.setVisible(false);
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {}
				
				// Capture results come back through captured() until closeDialog clears the
				// listener.
				parent.setCapturedListener(thisDialog);
				parent.capture(currentImageFilename);				
			}
		});
		
		browse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				FileDialog fd = new FileDialog(parent, "Load Image", FileDialog.LOAD);
				// The file chooser opens in the images directory when one is set.
				String currentDir = DravoTra.getImagesDir();

				if (currentDir != null) {
					fd.setDirectory(currentDir);
				}
				fd.setVisible(true);
	            // FileDialog returns a null file when the user cancels, so nothing changes in that
	            // case.
	            if(fd.getFile() != null && fd.getDirectory() != null) {
	            	// The path built with false is the one read from disk; the one built with true
	            	// is stored in the command. A file that is no readable image changes nothing.
	            	filename = DravoTra.getRelativeImageFilePath(fd.getDirectory() + fd.getFile(), false);
	            	filenameRel = DravoTra.getRelativeImageFilePath(fd.getDirectory() + fd.getFile(), true);
	            	BufferedImage image = loadImage(filename);
	            	if (image == null) {
	            		return;
	            	}
	            	parameters.get(1).setCommandParameter(filenameRel);
	            	
	            	parent.updateSelectedCommand(parameters);
	            	currentImage = image;	
	            	fullScreenPanel.repaint();	            		            	
	            }
			}
		});
		
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				closeDialog();
			}
		});
		return toolBar;
	}

	/**
	 * Unregisters the dialog so later captures no longer reach it, clears the chosen file names,
	 * and notifies the response object if there is one.
	 */
	protected void closeDialog() {
		parent.setCapturedListener(null);
		filename = null;
		filenameRel = null;
		if (response != null) { 
			response.closeDialog();
		}
		dispose();	
		setVisible(false);
	}

	protected JButton createButton(String label, Icon icon) {
		JButton button = new JButton(label);
		button.setIcon(icon);
		return button;
	}
	
	protected JButton createButton(Container parent, String label, Icon icon) {
		JButton button = new JButton(label);
		button.addActionListener((ActionListener) parent);
		button.setIcon(icon);
		return button;
	}
		
	protected JToggleButton createToggleButton(Container parent, String label, Icon icon) {
		JToggleButton button = new JToggleButton(label);
		button.addActionListener((ActionListener) parent);
		button.setIcon(icon);
		return button;
	}
	
	public void actionPerformed(ActionEvent e) {							
	}
	
	private boolean savePngImage(BufferedImage image, String filepath) {
		try{
			ImageIO.write(image, "png", new File(filepath));
			return true;
		}catch(Exception e){
			System.out.println("Failed to save image: " + e.toString());
			return false;
		}
	}
	
	/**
	 * Returns null when reading throws. ImageIO.read also returns null for a file that no
	 * installed reader can decode, so the caller's null check covers both cases.
	 */
	public BufferedImage loadImage(String filename) {
        BufferedImage img = null;

        try
        {
            File file = new File(filename);
            img = ImageIO.read(file);
        }
        catch (Exception e) {
            return null;
        }
        return img;
    }
	
	@SuppressWarnings("unused")
	private static boolean isRelativeIntString(String s) {
		s = s.trim();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (i == 0) {
				if (c != '-' && c != '+'){
					return false;
				}
			} else {
				if (!Character.isDigit(c)) {
					return false;
				}
			}
		}
		return true;
	}
	
	private static int string2Int(String s) {
		return string2Int(s, 0);
	}
	
	/**
	 * Removes a leading '+' before parsing. An unparsable string gives otherwise, so ("+7", -1)
	 * gives 7 and ("x", -1) gives -1, while a blank string gives 0.
	 */
	private static int string2Int(String s, int otherwise) {
		s = s.trim();
		if (s.length() == 0) {
			return 0;
		} 
		char c = s.charAt(0);
		if (c == '+') {
			s = s.substring(1);
		}
		try {
			return Integer.parseInt(s);			
		} catch (Exception e) {
			return otherwise;
		}
	}

	@Override
	public void captured(BufferedImage image, String imageFilename) {
		this.setVisible(true);
		currentImage = image;
		fullScreenPanel.repaint();
	}

	/**
	 * Passes only when there are exactly two parameters, the second is an image parameter with
	 * loaded image data, and the first is verify, verifynot, waitverify or wait in any letter
	 * case, so "Verify" is accepted.
	 */
	public static boolean isValidParameters(List<CommandParameterItem> parameters) {
		if (parameters.size() != 2) {
			return false;
		}
		if (!parameters.get(1).isImage()) {
			return false;
		}
		if (parameters.get(1).getImage() == null) {
			return false;
		}
		String command = parameters.get(0).getCommandParameter();
		if (!("verify".equalsIgnoreCase(command) || "verifynot".equalsIgnoreCase(command) || "waitverify".equalsIgnoreCase(command) || "wait".equalsIgnoreCase(command))) {
			return false;
		}
		return true;
	}
}
