/*
 * Builds a window of icon buttons from a CSV file, and each button runs its script on a new thread
 * through one shared ScriptRunner. The window size is loaded from a properties file at start and
 * written back when the window closes. Width and height default to 420 when the file is missing or
 * lacks them.
 */
package veldavik;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingConstants;

public class VeldaVikLaunchpad{
	private JFrame mainFrame;
	private ScriptRunner scriptRunner;
	private String scriptPath = null;
	private Properties properties;
	private boolean exitOnClose = true;
	private String propertiesFilename = null;
	
	public VeldaVikLaunchpad(String launchpadTitle, String propertiesFilename, String csvFilename){
		this.propertiesFilename = propertiesFilename;
		scriptRunner = new ScriptRunner(new ScriptLogger());
		// A missing or unreadable properties file is ignored, leaving an empty Properties, so the
		// 420 defaults below apply.
		try{
			properties = new Properties();
			try (FileInputStream in = new FileInputStream(propertiesFilename)) {
				properties.load(in);
			}
		} catch (Exception e){
		}
	
		mainFrame = new JFrame(launchpadTitle);
		mainFrame.setLayout(new FlowLayout());
		mainFrame.getContentPane().setBackground(Color.BLACK);
		mainFrame.getContentPane().setForeground(Color.WHITE);
		try{
			// Each CSV record comes back as Properties keyed by column name, and missing title,
			// script or image columns get placeholder strings. If reading fails, a message is
			// shown and the frame still opens with the buttons added so far.
			CSVReader csvReader = new CSVReader(csvFilename);
			while(csvReader.hasNext()){
				Properties parameters = csvReader.next();
				String title = parameters.getProperty("title", "No title");
				String script = parameters.getProperty("script", "No script");
				String image = parameters.getProperty("image", "No image");
				
				mainFrame.add(createButton(title, image, script));
			}
		} catch(Exception e){
			JOptionPane.showMessageDialog(mainFrame, "Failed to read " + csvFilename);
		}
		
		// A non-numeric stored width or height throws NumberFormatException out of the
		// constructor.
		int width = Integer.parseInt(properties.getProperty("width", "420"));
		int height = Integer.parseInt(properties.getProperty("height", "420"));
		mainFrame.setSize(width, height);
		mainFrame.setVisible(true);  
		mainFrame.addWindowListener(new MyWindowListener());
	}
	
	public static void main(String [] args){
		new VeldaVikLaunchpad("VeldaVik Launchpad","launchpad.properties", "launchpad.csv");
	}
	
	class MyWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent e){
//			Save frame data to properties file
			int width = (int)mainFrame.getSize().getWidth();
			int height = (int)mainFrame.getSize().getHeight();
			properties.setProperty("width", Integer.toString(width));
			properties.setProperty("height", Integer.toString(height));
			
			// A failed save is ignored, so the size is simply not kept for the next start.
			try (FileOutputStream out = new FileOutputStream(propertiesFilename)) {
				properties.store(out, null);
			} catch (Exception xe){
			}
			
			// When exit is turned off, closing only hides the frame, so it can be shown again.
			if(exitOnClose){
				System.exit(0);
			} else {
				mainFrame.setVisible(false);
			}
		}
	}
	
	private JButton createButton(String text, String iconPath, final String script){
		JButton button = new JButton(text, new ImageIcon(iconPath));
		button.setVerticalTextPosition(SwingConstants.BOTTOM);
		button.setHorizontalTextPosition(SwingConstants.CENTER);
		button.setOpaque(false);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		// Buttons take no focus and draw no background or border, leaving only the icon and white
		// text on the black frame.
		button.setFocusable(false);
		button.setForeground(Color.WHITE);
		
		button.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The script path is passed through a field that the new thread takes when it
				// is made, so a second click cannot change it.
				scriptPath = script;
				Thread runner = new RunnerThread();
				runner.start();
			}
		});
		return button;
	}
	
	/**
	 * Each click starts its own thread, so two clicks run two scripts at once on the one shared
	 * scriptRunner.
	 */
	class RunnerThread extends Thread{
		/**
		 * The initializer runs when the thread is constructed on the event thread, just after the
		 * click handler has set scriptPath.
		 */
		private String path = scriptPath;
		
		public void run(){
			String [] args = new String[1];
			args[0] = path;
			scriptRunner.runScript(args);
		}
	}

	public boolean isExitOnClose() {
		return exitOnClose;
	}

	public void setExitOnClose(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
	}
}
