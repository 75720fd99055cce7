package dravotra;

import java.awt.BorderLayout;
import java.awt.Rectangle;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Shows the progress of turning recorded actions into script lines. Not modal, so the work goes on
 * while it shows.
 */
public class ImageProgressDialog extends JDialog {
	private JProgressBar progressBar;

	public ImageProgressDialog(DravoTra parent, int max) {
		super(parent, "Processing images", false);
		setLayout(new BorderLayout());
		getContentPane().add(new JLabel("Processing recorded images..."), BorderLayout.NORTH);
		progressBar = new JProgressBar(0, max);
		getContentPane().add(progressBar, BorderLayout.CENTER);
		setSize(300, 80);
		Rectangle r = parent.getBounds();
		setLocation(r.x + (r.width - getSize().width) / 2, r.y + (r.height - getSize().height) / 2);
	}

	public void setCurrentValue(int value) {
		progressBar.setValue(value);
	}
}
