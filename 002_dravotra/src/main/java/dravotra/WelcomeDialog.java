/*
 * Builds a modal, fixed-size dialog that shows the product name and version taken from the parent
 * above a fixed HTML message, with an OK button that hides it.
 */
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

public class WelcomeDialog extends JDialog {
	private final static int WIDTH = 500;
	private final static int HEIGHT = 320;
	
	public WelcomeDialog(DravoTra parent) {
		super(parent, parent.getProductAndVersion(), true);
		Rectangle r = parent.getBounds();
		// The location is set before setSize, so getSize() is still 0x0 and the formula centres a
		// 500x320 window: a parent at x=100 that is 800 wide gives x = 100 + 400 - 250 = 250.
		setLocation(r.x + (r.width - getSize().width) / 2 - WIDTH / 2, r.y + (r.height - getSize().height) / 2 - HEIGHT / 2);
		setSize(WIDTH, HEIGHT);		
		setResizable(false);
		setLayout(new BorderLayout());

		JTextPane messageText = new JTextPane();
		
		messageText.setContentType("text/html");
		messageText.setEditable(false);
		messageText.setFont(new Font("Arial", Font.PLAIN, 12));
		messageText.setText("<div style=\"text-align: center;\"><br/><b>" + parent.getProductAndVersion() + "</b><br/><br/>" +
		"The third generation GUI test automation tool<br/><br/>" +
		"VeldaVik is free to use for anyone with no limitations.<br/>" +
				"Please consider to purchase VeldaVik to support the development<br/>if you find it useful for your business.<br/><br/>" +
						"Purchase VeldaVik at: www.vendor-store.example/purchase.htm<br/><br/>Hope that you will enjoy VeldaVik.</div>");		
		getContentPane().add(messageText, BorderLayout.CENTER);		
		JPanel buttonPanel = new JPanel();
		JButton ok = new JButton("OK");
		buttonPanel.add(ok);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);		
		
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Only hides the dialog without disposing it. Because the dialog is modal, this
				// returns control to the caller's setVisible(true).
				setVisible(false);
			}
		});
	}	
}
