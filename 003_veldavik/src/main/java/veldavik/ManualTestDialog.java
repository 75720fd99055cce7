/*
 * Shows an HTML instruction and collects a manual Pass, Fail or Fail All verdict, handing each
 * verdict and the optional result text to a ManualResponseInterface. The GUI is built once in the
 * constructor from the two option flags. setInstruction, called directly or through
 * showDialog(String), enables the buttons and the result area. Each button press reports to the
 * response object and then disables everything until the next instruction. Closing the window is
 * also passed to the response object instead of being handled here.
 */
package veldavik;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.html.HTMLDocument;

public class ManualTestDialog extends JDialog implements ActionListener{
	private JEditorPane instructionTextArea = null;
	private JTextArea resultTextArea = null;
	private JButton passButton, failButton, failAllButton;
	private ManualResponseInterface manualResponse;
	/**
	 * Read only by createGui during construction, so changing them later through the setters does
	 * not add or remove the result area or the Fail All button.
	 */
	private boolean enterResultOption, completeAllOption;
	
	public ManualTestDialog(ManualResponseInterface manualResponse, boolean enterResultOption, boolean completeAllOption){
		this.manualResponse = manualResponse;
		this.enterResultOption = enterResultOption;
		this.completeAllOption = completeAllOption;
		createGui();
	}
	
	public void showDialog(){
		// Clears both texts but leaves the button states as they were, unlike showDialog(String),
		// which enables them.
		instructionTextArea.setText("");
		resultTextArea.setText("");
		setVisible(true);
	}
	
	public void showDialog(String instruction) {
		setInstruction(instruction);
		setVisible(true);
	}
	
	public void hideDialog(){
		setVisible(false);
	}
	
	public void disposeDialog(){
		setVisible(false);
		dispose();
	}
	
	private void createGui(){
		setSize(new Dimension(380,240));
		setTitle("Manual Test");
		setAlwaysOnTop(true);
		addWindowListener(new WindowEventHandler());
		
		getContentPane().setLayout(new BorderLayout());
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
			
		getContentPane().add(mainPanel, BorderLayout.CENTER);
		
		// A fixed 30-pixel maximum height keeps the label row from stretching under BoxLayout, so
		// extra height goes to the scroll panes.
		JPanel flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		flowPanel.setPreferredSize(new Dimension(360, 30));
		flowPanel.setMaximumSize(new Dimension(2000, 30));
		mainPanel.add(flowPanel);
		
		JLabel label = new JLabel("Instruction:", JLabel.LEFT);
		flowPanel.add(label);
		
		instructionTextArea = new JEditorPane("text/html", "");
		instructionTextArea.setFont(getFont());
		instructionTextArea.setEditable(false);
		
		//Put the instruction text area in a scroll pane.
		JScrollPane sp = new JScrollPane(instructionTextArea);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setMinimumSize(new Dimension(40, 40));
		sp.setPreferredSize(new Dimension(360, 100));
		
		mainPanel.add(sp);
		
		// Sets the base so relative links and images in the instruction resolve against the
		// working directory; on failure the exception message is shown as the instruction.
		try{
			HTMLDocument doc=(HTMLDocument) instructionTextArea.getDocument();
			File currentDir = new File(System.getProperty("user.dir"));
			doc.setBase(currentDir.toURI().toURL());
			
		} catch(Exception e){
			instructionTextArea.setText(e.getMessage());
		}

		// Created even when it is not shown, so getResult and setInstruction always have it;
		// without the result option getResult returns the empty text set by setInstruction.
		resultTextArea = new JTextArea(1, 1);
		resultTextArea.setLineWrap(true);
		resultTextArea.setWrapStyleWord(true);
		resultTextArea.setFont(getFont());
		resultTextArea.setEditable(false);
		
		if (enterResultOption){
			flowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			flowPanel.setPreferredSize(new Dimension(360, 30));
			flowPanel.setMaximumSize(new Dimension(2000, 30));
			mainPanel.add(flowPanel);
			
			label = new JLabel("Result:", JLabel.LEFT);
			flowPanel.add(label);
			
			//Put the result text area in a scroll pane.
			sp = new JScrollPane(resultTextArea);
			sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			sp.setMinimumSize(new Dimension(40, 40));
			sp.setPreferredSize(new Dimension(360, 100));
			
			mainPanel.add(sp);
		}
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		
		//Create the buttons.
		passButton = createButton(this, "Pass");
		failButton = createButton(this, "Fail");
		// Fail All is always created but added to the panel only when completeAllOption is set, so
		// the enabling calls elsewhere are harmless when it is hidden.
		failAllButton = createButton(this, "Fail All");
	
		// Pass stays disabled until an instruction arrives; Fail starts enabled unless the
		// complete-all option is on.
		passButton.setEnabled(false);
		buttonPanel.add(passButton);
		buttonPanel.add(failButton);
		
				
		if (completeAllOption) {
			// With the complete-all option, only Fail All is usable before the first instruction
			// arrives.
			failButton.setEnabled(false);
			buttonPanel.add(failAllButton);
		}
	}
	
	public void setInstruction(String instruction) {
		instructionTextArea.setText(instruction);
		passButton.setEnabled(true);
		failButton.setEnabled(true);
		failAllButton.setEnabled(true);
		// Focus goes to Pass so keyboard activation picks it by default.
		passButton.requestFocus();
		resultTextArea.setEditable(true);
		resultTextArea.setText("");
	}
	
	class WindowEventHandler extends WindowAdapter {
		public void windowClosing(WindowEvent evt) {
			// The response object decides whether to hide or dispose this dialog.
			manualResponse.disposeManualTestDialog();
		}
	}
	
	// A utility method.
	protected JButton createButton(Container parent, String label) {
		JButton button = new JButton(label);
		button.addActionListener((ActionListener) parent);
		return button;
	}

	/**
	 * Buttons are matched by identity with the event source; after any verdict all three are
	 * disabled and the result area is locked until setInstruction is called again.
	 */
	public void actionPerformed(ActionEvent e){
		if (e.getSource() == passButton) {
			// The result is read before anything is cleared, so the typed text reaches the
			// handler.
			manualResponse.handlePassResponse(getResult());
			instructionTextArea.setText("");
			passButton.setEnabled(false);
			failButton.setEnabled(false);
			failAllButton.setEnabled(false);
			resultTextArea.setEditable(false);
		}
		
		if (e.getSource() == failButton) {
			manualResponse.handleFailResponse(getResult());
			instructionTextArea.setText("");
			passButton.setEnabled(false);
			failButton.setEnabled(false);
			failAllButton.setEnabled(false);
			resultTextArea.setEditable(false);
		}
		
		if (e.getSource() == failAllButton){
			manualResponse.handleFailAllResponse(getResult());
			instructionTextArea.setText("");
			// Only Fail All also clears the result text; Pass and Fail leave it in place until the
			// next instruction.
			resultTextArea.setText("");
			passButton.setEnabled(false);
			failButton.setEnabled(false);
			failAllButton.setEnabled(false);
			resultTextArea.setEditable(false);
		}
	}
	
	public String getResult() {
		return resultTextArea.getText();
	}

	public boolean isEnterResultOption() {
		return enterResultOption;
	}

	public void setEnterResultOption(boolean enterResultOption) {
		this.enterResultOption = enterResultOption;
	}

	public boolean isCompleteAllOption() {
		return completeAllOption;
	}

	public void setCompleteAllOption(boolean completeAllOption) {
		this.completeAllOption = completeAllOption;
	}
}
