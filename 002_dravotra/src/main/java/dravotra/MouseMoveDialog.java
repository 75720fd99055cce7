package dravotra;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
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
 *  Mouse Move Dialog class, that allows for capturing of image and moving mouse to point.
 *
 */
public class MouseMoveDialog extends JDialog implements ActionListener, CaptureInterface
{
  /**
   * Fixed size of the drawing panel. The image is drawn centred in it, and every stored position
   * is in panel pixels, not image pixels.
   */
  private static final int CAPTURE_WIDTH  = 400;
  private static final int CAPTURE_HEIGHT = 300;

  private String filename;
  private String filenameRel;
  String imagesDir = null;

  private ResponseInterface response;
  private JPanel fullScreenPanel;
  
  // Current x, y position of cursor within panel.
  private int currentX  = 0;
  private int currentY  = 0;
  /**
   * Live mouse position for the second crosshair. The value -1 means the mouse is outside the
   * panel, and then nothing is drawn for it.
   */
  private int mouseX    = 0;
  private int mouseY    = 0;

  private BufferedImage imageBuffer = null;

  // Save reference to this dialog.
  private MouseMoveDialog thisDialog;

  // Main editor window.
  private DravoTra parent;

  private BufferedImage currentImage = null;  // Original loaded image.
  private String currentImageFilename = null; // Filename of original loaded image.
  /**
   * Index 0 holds the command and 1 the image. The optional 2 and 3 hold x and y. The list is
   * grown in place when a point is first chosen.
   */
  private List<CommandParameterItem> parameters; 

  
  /**
   *  Constructor for MouseMoveDialog.
   */
  public MouseMoveDialog(DravoTra parent, List<CommandParameterItem> parameters)
  {
    super(parent, "Properties", false);
    this.parent = parent;
    this.parameters = parameters;
  }

  /**
   *  Shows image within GUI, so the user can choose a position or capture a new image.
   * 
   *  @param response   Response interface that will be notified when dialog closes.
   *  @return boolean   true if successful, otherwise false.
   */
  public boolean showDialog(ResponseInterface response)
  {
    // Check for valid parameters.
    if (!isValidParameters(parameters))
      return false;

    currentImageFilename = parameters.get(1).getFilepath();
    currentImage = parameters.get(1).getImage();
    if (currentImage == null)
      return false; // Image load failed.

    // Set to center of dialog.
    currentX = CAPTURE_WIDTH  / 2;
    currentY = CAPTURE_HEIGHT / 2;

    // Four parameters mean a point was already stored. A value with a leading sign is a pixel
    // offset from the panel centre; any other value is a percentage of the image size.
    if (parameters.size() == 4)
    {
      // Convert given x and y relative values to a position within the image.
      String xs = parameters.get(2).getCommandParameter();
      String ys = parameters.get(3).getCommandParameter();
      if (isRelativeIntString(xs))
      {
        // For example, "+30" gives currentX = 200 + 30 = 230.
        int rel = string2Int( xs);
        currentX += rel;
      }
      else
      {
        int moveRelativeXTemp = string2Int( xs);
        // A percentage outside 0 to 100 makes the dialog refuse to open.
        if (moveRelativeXTemp < 0 || moveRelativeXTemp > 100)
          return false;
      
        // Example: for an image 200 wide, "25" gives rel 50, so currentX = 200 + 50 - 100 = 150.
        // The image starts at x 100, so 150 is 25% into it.
        double rel = currentImage.getWidth() * (moveRelativeXTemp / 100.0);
        currentX += ((int)rel - (currentImage.getWidth() / 2));
      }
      if (isRelativeIntString(ys))
      {
        int rel = string2Int( ys);
        currentY += rel;
      }
      else
      {
        int moveRelativeYTemp = string2Int( ys);
        if (moveRelativeYTemp < 0 || moveRelativeYTemp > 100)
          return false;
      
        double rel = currentImage.getHeight() * (moveRelativeYTemp / 100.0);
        currentY += ((int)rel - (currentImage.getHeight() / 2));
      }
    }

    // Kept so the anonymous button handlers can pass this dialog, rather than themselves, as the
    // capture listener.
    thisDialog = this;
    
    createGui();
    setVisible(true);

    this.response = response;

    // No mouse crosshair is drawn until the mouse moves over the panel.
    mouseX = -1;
    mouseY = -1;
    return true;
  }

  /**
   *  Create the GUI dialog.
   */
  private void createGui()
  {
    // Add icons for dialog and others...
    List<Image> imageIcons = new ArrayList<Image>();
    imageIcons.add(new ImageIcon("icons/preferences.png").getImage());
    setIconImages(imageIcons);

    setResizable(false);
    addWindowListener(new WindowEventHandler() );
    setLayout( new BorderLayout() );

    // Create full screen unscaled panel for window drawing within scrollbar container.
    fullScreenPanel = new JPanel() 
    {
      // Paints straight away, without clearing the background first.
      public void update(Graphics g) { paint(g); }

      public void paintComponent(Graphics g) 
      {
        // Center this in dialog panel.
        int x = (CAPTURE_WIDTH  - currentImage.getWidth()) / 2;
        // Together with x above, this is the image offset in the panel. It is negative when the
        // image is larger than the panel, so the image is clipped on both sides.
        int y = (CAPTURE_HEIGHT - currentImage.getHeight()) / 2;
        g.drawImage(currentImage, x, y, this);
      
        // Show current cursor position coordinates here (relative to image within panel).
        g.setColor(new Color(255, 0, 0, 160));
        
        // Selected point cursor.
        g.drawLine(currentX, 0, currentX, CAPTURE_HEIGHT - 1);
        g.drawLine(0, currentY, CAPTURE_WIDTH - 1, currentY);
        // The label shows a percentage inside the image and a signed pixel offset outside it.
        // These are the same strings that selectCoordinate stores.
        g.drawString(   getRelativeString(currentX, currentImage.getWidth(), CAPTURE_WIDTH)   + 
                     ", " + getRelativeString(currentY, currentImage.getHeight(), CAPTURE_HEIGHT), 
                     currentX + 20, currentY + 20);

        // A value of -1 marks that the mouse is not inside the panel.
        if (mouseX >= 0 && mouseY >= 0)
        {
          // Mouse cursor position.
          g.setColor(new Color(0, 0, 0, 160));
          g.drawLine(mouseX, 0, mouseX, CAPTURE_HEIGHT - 1);
          g.drawLine(0, mouseY, CAPTURE_WIDTH, mouseY);
          g.drawString(   getRelativeString(mouseX, currentImage.getWidth(), CAPTURE_WIDTH)   + 
                       ", " + getRelativeString(mouseY, currentImage.getHeight(), CAPTURE_HEIGHT), 
                       mouseX + 20, mouseY + 20);
        }
      }      
    };

    fullScreenPanel.setOpaque(false);
    fullScreenPanel.setPreferredSize(new Dimension(CAPTURE_WIDTH, CAPTURE_HEIGHT));
    JScrollPane scrollPane = new JScrollPane(fullScreenPanel);
    scrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scrollPane.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED   );
    
    fullScreenPanel.prepareImage(imageBuffer, fullScreenPanel);
    fullScreenPanel.repaint();
    fullScreenPanel.addMouseListener(new MyMouseListener());
    // A second listener instance handles motion. The class holds no state of its own, so the two
    // instances act as one.
    fullScreenPanel.addMouseMotionListener(new MyMouseListener());
    
    getContentPane().add(scrollPane, BorderLayout.CENTER);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
    
    buttonPanel.add( createToolBar() );
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    // Pack first so that getSize below returns the final size used to centre the dialog on the
    // editor window.
    pack();

    Rectangle r = parent.getBounds();
    setLocation(r.x + (r.width  / 2) - (getSize().width  / 2), 
                r.y + (r.height / 2) - (getSize().height / 2));
  }
  
  /**
   *  Given coordinate, imageSize and displaySize, return as relative value as string.
   *  
   *  @param  currentC    Variable for coordinate.
   *  @param  imageSize   Variable representing size of image.
   *  @param  displaySize Variable representing size of display.
   *
   *  @return String value of relative value.
   */
  protected String getRelativeString(int currentC, int imageSize, int displaySize)

  {
    // c is the left or top edge of the image within the panel.
    int c = (displaySize - imageSize) / 2;
    if (currentC >= c && currentC < c + imageSize)
    {
      // Within image, figure out rest from percentage.
      int delta = currentC - c;
      // The percentage is truncated, not rounded. For an image 200 wide at c 100, pixels 150 and
      // 151 both give "25".
      double percent = (double)delta / (double)imageSize * 100.0;
      return ""+(int)percent;
    }
    else
    {
      // Outside of image area.  Show signed offset from the center of the display instead.
      int delta = (currentC - (displaySize / 2));
      if (delta >= 0)
        return "+" + delta;
      else
        return "" + delta;
    }
  }
  
  class WindowEventHandler extends WindowAdapter 
  {
    /**
     *  Close dialog when the window is closed.
     *
     *  @param e  Window event.
     */
    public void windowClosing(WindowEvent e) 
    {
      closeDialog();
    }
  }

  /**
   *  Create button bar at bottom of dialog.
   *
   *  @return toolbar containing required buttons.
   */
  protected JToolBar createToolBar()
  {
    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);

    JButton center = createButton("Center", new ImageIcon("icons/center.png"));
    center.setToolTipText("Select the center of the image");
    
    JButton capture = createButton("Recapture", new ImageIcon("icons/camera.png"));
    capture.setToolTipText("Recapture the image");
    
    JButton browse = createButton("Load", new ImageIcon("icons/folder.png"));
    browse.setToolTipText("Load an existing image");
    
    JButton cancel = createButton("Close", new ImageIcon("icons/cancel.png"));

    // Add buttons to toolbar.
    toolBar.add(center);
    toolBar.add(capture);
    toolBar.add(browse);
    toolBar.add(cancel);

    getContentPane().add(toolBar, BorderLayout.SOUTH);

    center.addActionListener(new ActionListener()
    {
      /**
       *  Center item on selected position.
       *
       *  @param evt Action event.
       */
      public void actionPerformed( ActionEvent evt)
      {
        // The centre is expressed by dropping the x and y parameters, leaving only the command and
        // the image.
        List<CommandParameterItem> items = new ArrayList<CommandParameterItem>();
        items.add(parameters.get(0));
        items.add(parameters.get(1));
        parent.updateSelectedCommand(items);
        
        currentX = CAPTURE_WIDTH  / 2;
        currentY = CAPTURE_HEIGHT / 2;
        fullScreenPanel.repaint();
      }
    });

    capture.addActionListener(new ActionListener() 
    {
      /**
       *  Capture a new image to use.
       *
       *  @param evt Action event.
       */
      public void actionPerformed(ActionEvent evt) 
      {
        // Hide the dialog and wait half a second so it is off the screen when the capture runs.
        // captured() shows it again.
        setVisible(false);
        
        try
        {
          Thread.sleep(500);
        }
        catch (InterruptedException ie) {}

        // thisDialog is needed because "this" here is the listener object, not the dialog.
        parent.setCapturedListener(thisDialog);
        parent.capture(currentImageFilename);
      }
    });

    browse.addActionListener(new ActionListener()
    {
      /**
       *  Browse for image already on filesystem.
       *
       *  @param evt Action event.
       */
      public void actionPerformed( ActionEvent evt)
      {
        FileDialog fd = new FileDialog(parent, "Load Image", FileDialog.LOAD);
        String currentDir = DravoTra.getImagesDir();
        if (currentDir != null) fd.setDirectory(currentDir);
        fd.setVisible(true);
        // Both are null when the file dialog was cancelled.
        if (fd.getFile() != null && fd.getDirectory() != null)
        {
          // The command keeps the path built with true, while the image is read from the path
          // built with false. A file that is no readable image changes nothing.
          filename    = DravoTra.getRelativeImageFilePath((fd.getDirectory() + fd.getFile()), false);
          filenameRel = DravoTra.getRelativeImageFilePath((fd.getDirectory() + fd.getFile()), true);
          BufferedImage image = loadImage(filename);
          if (image == null)
            return;
          parameters.get(1).setCommandParameter(filenameRel);
          parent.updateSelectedCommand(parameters);
          currentImage = image;
          fullScreenPanel.repaint();
        }
      }
    });

    cancel.addActionListener(new ActionListener()
    {
      /**
       *  Close capture dialog.
       *
       *  @param evt Action event.
       */
      public void actionPerformed( ActionEvent evt)
      {
        closeDialog();
      }  
    });
    
    return toolBar;
  }

  /**
   *  Close dialog.
   */
  protected void closeDialog()
  {
    // Stop receiving capture results once the dialog is closed.
    parent.setCapturedListener(null);

    // Clear/reset data on class.
    filename     = null;
    filenameRel  = null;
    
    if (response != null)
      response.closeDialog();
    
    dispose();
    setVisible(false);
  }

  /**
   *  Create a button with the given label and icon.
   *
   *  @param  label   Label for button.
   *  @param  icon    Icon to display on button.
   * 
   *  @return JButton created button.
   */
  protected JButton createButton(String label, Icon icon)
  {
    JButton button = new JButton(label);
    button.setIcon(icon);

    return button;
  }

  /**
   *  Create a button with the given label and icon.
   *
   *  @param  parent  Parent container for button.
   *  @param  label   Label for button.
   *  @param  icon    Icon to display on button.
   * 
   *  @return JButton created button.
   */
  protected JButton createButton(Container parent, String label, Icon icon)
  {
    JButton button = new JButton(label);
    button.addActionListener((ActionListener)parent);
    button.setIcon(icon);

    return button;
  }
  
  /**
   *  Create a toggle button with the given label and icon.
   *
   *  @param  parent  Parent container for button.
   *  @param  label   Label for button.
   *  @param  icon    Icon to display on button.
   * 
   *  @return JToggleButton created button.
   */
  protected JToggleButton createToggleButton(Container parent, String label, Icon icon)
  {
    JToggleButton button = new JToggleButton(label);
    button.addActionListener((ActionListener)parent);
    button.setIcon(icon);

    return button;
  }
  
  /**
   *  Retrieve action event.
   *
   *  @param e Action event.
   */
  public void actionPerformed( ActionEvent e)
  {
    // Action Events added individually for some components.
  }

  /**
   *  Mouse listener class for full screen capture panel.
   */
  class MyMouseListener extends MouseAdapter implements MouseMotionListener
  {
    /**
     *  Called when mouse click is received.
     *
     *  @param e Mouse click event.
     */
    public void mouseClicked(MouseEvent e)
    {
      // Only respond to the left button.
      if (e.getButton() == 1)
      {
        // Save current location.
        int x = e.getX();
        int y = e.getY();
      
        // Select coordinate and update position.
        selectCoordinate(x, y);
      }
    }
  
    public void mouseMoved(MouseEvent e)
    {
      // Record current mouse position for display. 
      mouseX = e.getX();
      mouseY = e.getY();
      fullScreenPanel.repaint();
    }
    
    public void mouseExited(MouseEvent e)
    {
      // Clear current mouse position to get rid of artifacts from drawing when mouse leaves area.
      mouseX = -1;
      mouseY = -1;
      fullScreenPanel.repaint();
    }
  };

  /**
   *  Save supplied image to png filepath provided.
   * 
   *  @param image BufferedImage to save.
   *  @param filepath Filepath to save to,
   */
  private boolean savePngImage(BufferedImage image, String filepath)
  {
    try
    {
      ImageIO.write(image, "png", new File( filepath));
      return true;
    }
    catch (Exception e)
    {
      System.out.println("Failed to save image: " + e.toString());
      return false;
    }
  }

  /**
   *  Select the coordinate on selected image.
   *
   *  @param x  Clicked mouse x position within image.
   *  @param y  Clicked mouse y position within image.
   */
  private void selectCoordinate(int x, int y)
  {
    // Save the selected coordinate so the can be used again later to show again.
    currentX = x;
    currentY = y;
    // These are the same strings drawn in the panel. Because percentages are truncated, any pixel
    // that reads 50 on both axes counts as the centre below.
    String relX = getRelativeString(x, currentImage.getWidth(), CAPTURE_WIDTH);
    String relY = getRelativeString(y, currentImage.getHeight(), CAPTURE_HEIGHT);
    
    // Check to see if command selected is to center in image.
    if (   parameters.size() == 4
        && "50".equals(relX)
	&& "50".equals(relY)
	)
    {
      // Clear optional parameters if center.
      List<CommandParameterItem> items = new ArrayList<CommandParameterItem>();
      items.add(parameters.get(0));
      items.add(parameters.get(1));
      parent.updateSelectedCommand(items);
    }
    else if (parameters.size() == 4)
    {
      // Item already added just replace x, y values.
      parameters.get(2).setCommandParameter(relX);
      parameters.get(3).setCommandParameter(relY);
      
      // Update parent and command on child dialog.
      parent.updateSelectedCommand(parameters);
    }
    else if (parameters.size() == 2)
    {
      // Need to add x, y parameters.
      parameters.add(new CommandParameterItem(relX));
      parameters.add(new CommandParameterItem(relY));

      // Update parent and command on child dialog.
      parent.updateSelectedCommand(parameters);
    }
    
    // Repaint select.
    fullScreenPanel.repaint();
  }

  /**
   *  Load an image from file.
   *
   *  @param filename String image filename.
   *
   *  @return BufferedImage loaded image, or null if loading failed.
   */
  public BufferedImage loadImage(String filename)
  {
    try
    {
      File file = new File(filename);
      // ImageIO.read returns null when no reader handles the file, and read errors also give null
      // here.
      return ImageIO.read(file);
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  /**
   *  Return if the given string is a relative int string of the format
   *  -n or +n where n is an integer number.
   * 
   *  @param s  The string to check for being a relative value.
   * 
   *  @return boolean true if relative, otherwise false.
   */
  private static boolean isRelativeIntString(String s)
  {
    // Accepts "+12" and "-5" but not "12". A blank string or a lone sign also passes.
    String text = s.trim();
    for (int i = 0; i < text.length(); i++) 
    {
      char c = text.charAt(i);
      if (i == 0)
      {
        if (c != '-' && c != '+')
          return false;
      }
      else
      {
        if (!Character.isDigit(c))
          return false;
      }
    }
    
    return true;
  }

  /**
   *  Convert string to int, ignoring a leading +.
   * 
   *  @param s Text to convert to int.
   * 
   *  @return int conversion from text.
   */
  private static int string2Int(String s)
  {
    return string2Int(s, 0);
  }

  /**
   *  Convert string to int, ignoring a leading +.
   * 
   *  @param s        Text to convert to int.
   *  @param otherwise  Default value to return if cannot convert.
   * 
   *  @return int conversion from text.
   */
  private static int string2Int(String s, int otherwise)
  {
    String text = s.trim();
    // Blank text gives 0.
    if (text.length() == 0) return 0;
    char c = text.charAt(0);
    // Strip a leading plus so "+30" parses as 30. Text that will not parse, such as "-", falls
    // back to otherwise.
    if (c == '+') text = text.substring(1);
    try
    {
      return Integer.parseInt( text);
    }
    catch (Exception e)
    {
      return otherwise;
    }
  }


  /**
   *  Update target image with new capture.
   * 
   *  @param image         BufferedImage that was captured.
   *  @param imageFilename Filename of captured image.
   */
  public void captured(BufferedImage image, String imageFilename)
  {
    // Show the dialog again after the capture hid it. Only the image is replaced; the chosen point
    // stays.
    setVisible(true);
    currentImage = image;
    fullScreenPanel.repaint();
  }
  
  /**
   *  Check if the current contents of the parameters is valid for this dialog to edit.
   *
   *  @param parameters List of CommandParameterItem commands and parameters to check.
   *
   *  @return boolean true if valid (i.e can be edited), otherwise false if cannot be edited.
   */
  public static boolean isValidParameters(List<CommandParameterItem> parameters)
  {
    // Must be the command and image, optionally followed by x and y.
    if (parameters.size() != 2 && parameters.size() != 4)
      return false;
    
    // The command is matched ignoring case.
    String command = parameters.get(0).getCommandParameter();
    if (!"mousemove".equalsIgnoreCase(command) && !"waitmousemove".equalsIgnoreCase(command))
      return false;  // Not mousemove command for this dialog.
      
    // The image slot must hold an image that loaded.
    if (parameters.get(1).isImage())
    {
      if (parameters.get(1).getImage() == null)
        return false;
    }
    else
      return false;

    return true;
  }
}
