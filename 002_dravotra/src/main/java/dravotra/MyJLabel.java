package dravotra;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 *  Simple extension of JLabel, that allows filename to be stored at same time.
 *
 */
public class MyJLabel extends JLabel
{
  /**
   * The filename is only stored here. Setting it does not change the label's text or icon.
   */
  private String filename;
  
  public MyJLabel(String str)
  {
    super( str);
  }
  
  public MyJLabel(Icon image, int align)
  {
    super( image, align);
  }
  
  public MyJLabel(String text, Icon image, int align)
  {
    super( text, image, align);
  }
  
  public String getFilename()
  {
    return filename;
  }
  
  public void setFilename(String filename)
  {
    this.filename = filename;
  }        
}
