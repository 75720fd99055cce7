/*
 * Shows a list of HTML strings one at a time as cards in a dialog, and moves to the next card on a
 * mouse click or an Enter key release. showDialog replaces the list, resets the position and
 * rebuilds the cards before making the dialog visible. Every advance goes through
 * displayNextImage, which disposes the dialog once the last card has been passed. The dialog and
 * each card's editor pane all carry next-image listeners, so input on either one advances.
 */
package veldavik;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.html.HTMLDocument;

public class DisplayDialog extends JDialog{
	private List<String> imagesToDisplay = new ArrayList<String>();
	/**
	 * One-based position of the card now showing; it starts at 1 because CardLayout shows the
	 * first card added.
	 */
	private int nextImageIndex = 1;
	private int width, height;
	private CardLayout cardLayout;

	public DisplayDialog(int width, int height){
		this.width = width;
		this.height = height;
		// Added once, so a dialog shown again still moves one card a click or Enter.
		addWindowListener(new WindowEventHandler());
		
		addKeyListener(new NextImageKeyListener());
		addMouseListener(new NextImageMouseListener());
	}
	
	public void showDialog(List<String> images) {
		imagesToDisplay = images;
		// Reset so a dialog shown again counts from its first card, matching the fresh layout
		// createGui builds.
		nextImageIndex = 1;
		createGui();
		setVisible(true);
	}
	
	public void hideDialog(){
		setVisible(false);
	}
	
	public void disposeDialog(){
		setVisible(false);
		dispose();
	}
	
	/**
	 * Builds one card per image string, named "0", "1" and so on in list order, in place of the
	 * cards of an earlier show.
	 */
	private void createGui(){
		setTitle("Display");
		getContentPane().removeAll();
		
		// A new CardLayout starts on the first card, which keeps it in step with the index reset
		// in showDialog.
		cardLayout = new CardLayout();
		getContentPane().setLayout(cardLayout);
		
		KeyListener keyListener = new NextImageKeyListener();
		MouseListener mouseListener = new NextImageMouseListener();
	
		int count = 0;
		for (String image : imagesToDisplay) {
			JEditorPane instructionTextArea = new JEditorPane("text/html", "");
			instructionTextArea.setFont(getFont());
			instructionTextArea.setEditable(false);
			instructionTextArea.addKeyListener(keyListener);
			instructionTextArea.addMouseListener(mouseListener);
			instructionTextArea.setText(image);
			
			// Relative references in the HTML, such as image files, resolve against the working
			// directory; if the base URL cannot be built, the card shows the exception message in
			// place of its content.
			try {
				HTMLDocument doc=(HTMLDocument) instructionTextArea.getDocument();
				File currentDir = new File(System.getProperty("user.dir"));
				doc.setBase(currentDir.toURI().toURL());
			} catch(Exception e) {
				instructionTextArea.setText(e.getMessage());
			}
			
			JScrollPane scrollPane = new JScrollPane(instructionTextArea);  
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);  
			scrollPane.setPreferredSize(new Dimension(width, height)); 
			
			// Card names come from the counter, so the first image gets "0", the next "1", and so
			// on.
			getContentPane().add(""+ count++, scrollPane);
		}
		// Sizes the dialog to the width and height given to the constructor, taken from the scroll
		// panes' preferred size.
		pack();
	}
	
	private void displayNextImage(){
		// With 3 images, two advances move the index 1→2→3 and the third sees 3 >= 3 and disposes;
		// with an empty list the first advance disposes at once, since 1 >= 0.
		if (nextImageIndex >= imagesToDisplay.size()){
			disposeDialog();
		} else {
			nextImageIndex++;
			cardLayout.next(getContentPane());
		}
	}
	
	class WindowEventHandler extends WindowAdapter {
		public void windowClosing(WindowEvent evt) {
			disposeDialog();
		}
	}
	
	// A utility method.
	protected JButton createButton(Container parent, String label) {
		JButton button = new JButton(label);
		button.addActionListener((ActionListener) parent);
		return button;
	}

	class NextImageMouseListener extends MouseAdapter{
		public void mousePressed(MouseEvent e){
		}
		
		public void mouseReleased(MouseEvent e){
		}
		
		public void mouseClicked(MouseEvent e){
			displayNextImage();
		}
	}
	
	class NextImageKeyListener implements KeyListener{
		
		public void keyPressed(KeyEvent e){
		}
		
		public void keyReleased(KeyEvent e){
			int key = e.getKeyCode();
			// Only Enter advances; every other key is ignored.
			if(key == KeyEvent.VK_ENTER){
				displayNextImage();
			}
		}			
		
		public void keyTyped(KeyEvent e){
		}
	}
}
