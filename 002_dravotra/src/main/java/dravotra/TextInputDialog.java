/*
 * Modal dialog that turns released keys into a text transcript. Key events from the read-only text
 * area reach keyReleased, which appends one character per key, wrapped in press and release tokens
 * for any held modifiers. OK hides the dialog and keeps the text, while Cancel clears it first, so
 * getText afterwards returns either the transcript or an empty string.
 */
package dravotra;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextInputDialog extends JDialog implements KeyListener
{
  private static final int WIDTH  = 300;
  private static final int HEIGHT = 150;
  
  private JTextArea messageText;
  private int lastKeyPressed = -1;
  
  public TextInputDialog(JFrame parent)
  {
    super(parent, "Key Recorder", true);

    Rectangle r = parent.getBounds();
    // getSize() is still zero here because setSize runs last, so this centres the dialog on the
    // parent; e.g. parent x=0, width 800 gives 400 - 150 = 250.
    setLocation(r.x + ((r.width - getSize().width) / 2) - (WIDTH / 2), 
                r.y + ((r.height - getSize().height) / 2) - (HEIGHT / 2));
    setResizable(false);
    setLayout( new BorderLayout());

    messageText = createTextArea();
    JScrollPane sp = new JScrollPane( messageText );
    sp.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    // Keeping the area read-only stops keystrokes from inserting text themselves, leaving addText
    // as the only writer.
    messageText.setEditable(false);
    messageText.addKeyListener(this);
    messageText.requestFocus();
    
    getContentPane().add( sp, BorderLayout.CENTER);
    
    JPanel buttonPanel = new JPanel();
    
    JButton okButton = new JButton("OK");
    buttonPanel.add( okButton);
    
    JButton cancelButton = new JButton("Cancel");
    buttonPanel.add( cancelButton);
    
    getContentPane().add( buttonPanel, BorderLayout.SOUTH);

    okButton.addActionListener(new ActionListener() 
    {
      public void actionPerformed(ActionEvent evt) 
      {
        setVisible( false);
      }
    });

    cancelButton.addActionListener(new ActionListener() 
    {
      public void actionPerformed( ActionEvent evt) 
      {
        // Clearing before hiding makes getText return an empty string after a cancel.
        messageText.setText("");
        setVisible( false);
      }
    });

    setSize(WIDTH,HEIGHT);
  }
  
  private JTextArea createTextArea()
  {
    JTextArea t = new JTextArea();
    t.setLineWrap( true);
    t.setWrapStyleWord( true);
    t.setFont( getFont());

    return t;
  }
  
  public void keyTyped(KeyEvent e)
  {
  }
  
  public void keyPressed(KeyEvent e)
  {
  }
  
  public void keyReleased(KeyEvent e)
  {
    // Detect control-keys etc.
    if (!e.isActionKey())
    {
      int key = e.getKeyCode();
      // The key code is cast directly, so VK_A (65) becomes 'A' whether or not Shift is held; case
      // shows only through the SHIFT tokens.
      char toType = (char)key;
      // Codes below VK_SPACE (32), such as Enter (10) or Backspace (8), add nothing.
      if (key < KeyEvent.VK_SPACE) 
        return;
      
      // Add the [modifiers] before.
      if ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0)   addText( "[SHIFT_PRESS]");
      if ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0)    addText( "[CTRL_PRESS]");
      if ((e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0)     addText( "[ALT_PRESS]");
      if ((e.getModifiersEx() & MouseEvent.ALT_GRAPH_DOWN_MASK) != 0)  addText( "[ALT_GR_PRESS]");
                 
      addText( Character.toString(toType));
      
      // Add the [modifiers] after.
      if ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0)   addText( "[SHIFT_RELEASE]");
      if ((e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) != 0)    addText( "[CTRL_RELEASE]");
      if ((e.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) != 0)     addText( "[ALT_RELEASE]");
      if ((e.getModifiersEx() & MouseEvent.ALT_GRAPH_DOWN_MASK) != 0)  addText( "[ALT_GR_RELEASE]");
    }
  }
  
  public String getText()
  {
    return messageText.getText();
  }
  
  private void addText(String text)
  {
    // Appends by reading the whole text and writing it back with the new piece added.
    messageText.setText(messageText.getText() + text);
  }
}
