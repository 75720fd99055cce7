package dravotra;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextPane;

/**
 * Displays the About dialog box
 *
 */
public class AboutDialog extends JDialog {
	
	private static final int WIDTH = 500;
	private static final int HEIGHT = 300;
	
	public AboutDialog(DravoTra parent)
	{
		
		//Sets the title and modality of the dialog
		super(parent,"About VeldaVik",true);
		
		
		//Positions the dialog to display in the center of the parent frame
		Rectangle r = parent.getBounds();
		// The size is still 0x0 here because setSize runs next, so half of WIDTH and HEIGHT is
		// subtracted. For example, a parent at x=0 and 1000 wide gives x=250.
		setLocation(r.x+(r.width-getSize().width)/2 - WIDTH/2, r.y+(r.height-getSize().height)/2 - HEIGHT/2);
		setSize(WIDTH,HEIGHT);
		
		setResizable(false);
		
		//Set the layout
		setLayout(new BorderLayout());
		
		//Create the text for display in the Pane in HTML format
		JTextPane messageText = new JTextPane(); 
		// The content type must be set before setText so the markup renders as HTML instead of
		// literal tags.
		messageText.setContentType("text/html");
		messageText.setEditable(false);
		messageText.setFont(new Font("Arial",Font.PLAIN,12));

		messageText.setText("<div style=\"text-align: center;\">"+
							"<br/>"+
							"<b>"+parent.getProductAndVersion()+"</b>"+"<br/><br/>"+
							"The third generation GUI test automation tool"+"<br/>"+
							"www.vendor.example"+"<br/><br/>"+
							"Copyright (c) 2011 by Example Vendor Ltd"+"<br/><br/>"+
							"This software is provided AS-IS, with ABSOLUTELY NO WARRANTY."+"<br/>"+
							"YOU ASSUME ALL RESPONSIBILITY FOR ANY AND ALL CONSEQUENCES"+"<br/>"+
							"THAT MAY RESULT FROM THE USE OF THIS SOFTWARE."+
							"</div>");
		
		//Add the text to the content pane
		getContentPane().add(messageText,BorderLayout.CENTER);
		
		//Create the command buttons panel
		JPanel buttonPanel = new JPanel();
		
		JButton ok = new JButton("OK");
		buttonPanel.add(ok);
		
		//Add the buttons at the bottom of the dialog
		getContentPane().add(buttonPanel,BorderLayout.SOUTH);
		
		//Add event listeners
		ok.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent evt)
					{
						// This only hides the modal dialog, which returns control to the caller of
						// setVisible(true).
						setVisible(false);
					}
				}
				);
	}

}
