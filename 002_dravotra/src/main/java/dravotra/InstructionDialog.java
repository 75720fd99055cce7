/*
 * Shows HTML text in a read-only pane inside a modal dialog centred over the Studio window, with
 * an OK button below. Because the dialog is modal, the caller's setVisible(true) returns only
 * after OK disposes it.
 */
package dravotra;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextPane;

/**
 * Modal dialog that shows an HTML instruction; OK closes it.
 */
public class InstructionDialog extends JDialog {
	private final static int WIDTH = 500;
	private final static int HEIGHT = 300;

	public InstructionDialog(DravoTra parent, String html) {
		super(parent, parent.getProductAndVersion(), true);
		setSize(WIDTH, HEIGHT);
		Rectangle r = parent.getBounds();
		// Centres on the parent: a parent at x 100 with width 1000 gives 100 + (1000 - 500) / 2 =
		// 350. A parent narrower than WIDTH gives a negative offset, so the dialog sticks out on
		// both sides.
		setLocation(r.x + (r.width - WIDTH) / 2, r.y + (r.height - HEIGHT) / 2);
		setLayout(new BorderLayout());

		JTextPane messageText = new JTextPane();
		// The content type has to be set before setText so that the text is parsed as HTML rather
		// than shown as plain text.
		messageText.setContentType("text/html");
		messageText.setEditable(false);
		messageText.setText(html);
		getContentPane().add(messageText, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel();
		JButton ok = new JButton("OK");
		buttonPanel.add(ok);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dispose();
			}
		});
	}
}
