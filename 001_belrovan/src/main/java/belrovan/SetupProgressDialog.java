/*
 * Reports the progress of a setup run in a small window centred on the screen. The caller sets the
 * bar's maximum, moves its value forward, and replaces the message as steps finish.
 */
package belrovan;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * The setup's window, shown at once: a progress bar and a message that may be HTML. Closing it
 * ends the program.
 */
public class SetupProgressDialog extends JFrame {

    private JProgressBar progressBar = new JProgressBar();
    private JLabel messageLabel = new JLabel("", SwingConstants.CENTER);

    public SetupProgressDialog() {
        super("VeldaVik Setup");
        // EXIT_ON_CLOSE ends the whole JVM, so closing this window stops everything else running
        // in the same process.
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(progressBar, BorderLayout.NORTH);
        getContentPane().add(messageLabel, BorderLayout.CENTER);
        setSize(new Dimension(500, 160));
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public void setMaxValue(int maxValue) {
        progressBar.setMaximum(maxValue);
    }

    public void setCurrentValue(int currentValue) {
        progressBar.setValue(currentValue);
    }

    public void setMessage(String message) {
        // The html wrapper makes the label render markup and wrap long text. The message is not
        // escaped, so a '<' or '&' in it is read as markup.
        messageLabel.setText("<html>" + message + "</html>");
    }
}
