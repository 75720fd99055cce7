package veldavik;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

public class ScriptRunner implements ScriptRunnerInterface, ManualResponseInterface
{
	private static Robot robot=null;
	private int sensitivity=95;
	private int timeout=30;
	private boolean waitStableScreen=true;
	
	// Parameters used when waiting for screen to freeze (not change), before checking
	// for an image within a capture of the screen
	private int stableScreenTimeout=2000;		// Maximum time to wait for the screen to stop changing
	private int stableScreenDelay=250;			// Time between screen captures used when checking if screen has frozen
												// (image changed less than 1000 in comparison)
	private int moveRelativeX=50;				// Proportion with which to align image when moving to captured image
	private int moveRelativeY=50;
	private Properties parameters=new Properties();
	private int stepDelay=0;
	private boolean stopIfFailed=true;
	private int lastX=0;
	private int lastY=0;
	private int mode=3;
	private boolean stop=false;
	private boolean unique=false;
	private String loadedFilename=null;

	// List of child script runners, so that we can update their stop properties as well
	private List<ScriptRunner> childScriptRunners=new ArrayList<ScriptRunner>();

	// Screen region to check, used rather than entire screen if none are -1
	private int regionX=-1;
	private int regionY=-1;
	private int regionWidth=-1;
	private int regionHeight=-1;

	// Starting x,y of the combined screen area when multiple screens are used
	private int startScreenX=0;
	private int startScreenY=0;

	private static Properties parseSettings(String settings)
		{
		Properties p=new Properties();
		
		if (settings==null)
			return p;
		
		List<String> paramArray=splitString(settings,'&');
		
		for (int i=0; i<paramArray.size(); i++)
			{
			List<String> propArray=splitString(paramArray.get(i),'=');
			// Entries that do not split into exactly two parts on '=' are dropped. "a=1&b=2" gives
			// a=1 and b=2.
			if (propArray.size()==2)
				{
				String key=propArray.get(0).trim();
				String value=propArray.get(1).trim();
				// A repeated key keeps the last value.
				p.put(key,value);
				}
			}
		
		return p;
		}
	
	private static String replaceParameters(String text, Properties parameters)
		{
		if (parameters==null)
			return text;
		
		Enumeration keys=parameters.keys();
		Enumeration values=parameters.elements();
		
		while (keys.hasMoreElements() && values.hasMoreElements())
			{
			// Keys and values are cast to String, so only strings may be stored in parameters.
			String key=(String)keys.nextElement();
			String value=(String)values.nextElement();
			// Every occurrence of "{key}" is replaced. Replacement order follows the table's
			// enumeration, so a value that itself holds "{other}" may or may not be expanded.
			text=replaceAllStrings(text,"{"+key+"}",value);
			}
		
		return text;
		}

	public boolean isStop()
		{
		return stop;
		}

	public void setStop(boolean stop)
		{
		// Children are stopped too, so nested scripts halt along with this one.
		for (ScriptRunner sr: childScriptRunners)
			sr.setStop(stop);
		
		this.stop=stop;
		}

	private static String removeChar(String text, char c)
		{
		StringBuffer buf=new StringBuffer();
	
		for (int i=0; i<text.length(); i++)
			{
			char nextChar=text.charAt(i);
			if (nextChar!=c)
				buf.append(nextChar);
			}
	
		return buf.toString();	
		}
	
	public BufferedImage createScreenCapture()
		{
		BufferedImage fullRegion=createScreenCaptureFullRegion();
		
		// A region is used only when all four values are set. Any -1 means the full capture is
		// used.
		if (regionX!=-1 && regionY!=-1 && regionWidth!=-1 && regionHeight!=-1)
			{
			BufferedImage imageCut=getSubimage(fullRegion,regionX,regionY,regionWidth,regionHeight);
			return imageCut;
			}
		else
			return fullRegion;
		}
	
	private BufferedImage createScreenCaptureFullRegion()
		{
		if (waitStableScreen)
			{
			BufferedImage lastCapture=null;
			int totalTime=0;
			
			for (int i=0; i<1000; i++)
				{
				BufferedImage capture=createFullScreenCapture();
				
				// The loop returns once two consecutive captures differ by less than 1000 as
				// measured by imageCompare at step 4. On the first pass there is no previous
				// capture to compare against.
				if (imageCompare(lastCapture,capture,4)<1000)
					return capture;
				
				lastCapture=capture;
				
				try	{ Thread.sleep(stableScreenDelay); } catch (InterruptedException e) {}
				
				// This caps the wait by time. With the defaults of 250 and 2000 it returns after
				// the 8th capture, about 2 s. If stableScreenDelay is 0 only the 1000-iteration
				// cap ends the loop, and a fresh capture follows.
				totalTime+=stableScreenDelay;
				if (totalTime>=stableScreenTimeout)
					return capture;
				}
			}
		
		return createFullScreenCapture();
		}

	private BufferedImage createFullScreenCapture()
		{
		Rectangle size=fullScreenCaptureSize();
		BufferedImage screenShot=robot.createScreenCapture(size);
		return screenShot;
		}
	
	private Rectangle fullScreenCaptureSize()
		{
		// These are reset on every capture so that a failed or single-screen capture leaves no
		// stale offset.
		startScreenX=0;
		startScreenY=0;
		
		if (isMultiScreen())
			{
			try {
				GraphicsEnvironment ge=GraphicsEnvironment.getLocalGraphicsEnvironment();
			    GraphicsDevice[] screens=ge.getScreenDevices();
			    Rectangle allScreenBounds=new Rectangle();
			    
			    for (GraphicsDevice screen: screens)
					{
					Rectangle screenBounds=screen.getDefaultConfiguration().getBounds();			    
					// Widths are summed while the height takes the tallest screen, so this assumes
					// screens sit side by side. Two 1920x1080 screens at x=0 and x=1920 give
					// 3840x1080 at 0,0.
					allScreenBounds.width+=screenBounds.width;
					allScreenBounds.height=Math.max(allScreenBounds.height,screenBounds.height);
					// The bounds start at 0,0, so x and y never go above 0. A left screen at
					// x=-1920 gives startScreenX=-1920.
					allScreenBounds.x=Math.min(allScreenBounds.x,screenBounds.x);
					allScreenBounds.y=Math.min(allScreenBounds.y,screenBounds.y);
					}
			    
				startScreenX=(int)allScreenBounds.getX();
				startScreenY=(int)allScreenBounds.getY();
				
				// On any failure the capture falls back to the primary screen size with a zero
				// offset.
				return allScreenBounds;
			} catch (Exception e) { return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()); }
			}
		else
			return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		}
	
	public BufferedImage loadImage(String filename)
		{
		try {
			loadedFilename=filename;
			File file=new File(filename);
			return ImageIO.read(file);
			} catch (Exception e)
				{
				// The name is cleared when reading throws, so it only names a file whose read did
				// not throw.
				loadedFilename=null;
				return null;
				}
		}

	public boolean isUnique()
		{
		return unique;
		}

	public void setUnique(boolean unique)
		{
		this.unique=unique;
		}

	public boolean isStopIfFailed()
		{
		return stopIfFailed;
		}

	public void setStopIfFailed(boolean stopIfFailed)
		{
		this.stopIfFailed=stopIfFailed;
		}

	public int getTimeout()
		{
		return timeout;
		}

	public void setTimeout(int timeout)
		{
		this.timeout=timeout;
		}

	public int getSensitivity()
		{
		return sensitivity;
		}

	public void setSensitivity(int sensitivity)
		{
		this.sensitivity=sensitivity;
		}

	public int getStepDelay()
		{
		return stepDelay;
		}

	public void setStepDelay(int stepDelay)
		{
		this.stepDelay=stepDelay;
		}

	public int getMode()
		{
		return mode;
		}
	
	public void setMode(int mode)
		{
		this.mode=mode;
		}

	public boolean savePngImage(BufferedImage image, String filepath)
		{	
		try { ImageIO.write(image,"png",new File(filepath)); return true;
		} catch (Exception e) { System.out.println("Failed to save image: "+e.toString()); return false; }
		}
	
	private int adjustedBrightness(BufferedImage image, int x, int y)
		{
		int total=0;
		int noValues=0;
		int cb=brightness(image.getRGB(x,y));
		
		for (int dy=-1; dy<=1; dy++)
			for (int dx=-1; dx<=1; dx++)
				{
				int xc=x+dx;
				int yc=y+dy;
				if (xc>=0 && yc>=0 && xc<image.getWidth() && yc<image.getHeight())
					{
					if (dy==0 && dx==0)
						{
						total+=cb*16;
						noValues+=16;
						}
					else
						{
						int b=brightness(image.getRGB(xc,yc));
						total+=b;
						noValues++;
						}
					}
				}
		
		// The centre weighs 16 against 1 per in-bounds neighbour: 24 inside, 19 at a corner. A
		// centre of 100 with neighbours of 0 gives 1600/24 = 66 by integer division. The centre
		// always counts, so the divisor is never zero.
		return total/noValues;
		}
	
	private BufferedImage createImageFromPixels(List<Derivative> derivatives, int width, int height)
		{
		BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		Graphics2D g2=image.createGraphics();
		g2.setBackground(Color.lightGray);
		g2.setColor(Color.lightGray);
		g2.fillRect(0,0,width,height);
		
		for (int i=0; i<derivatives.size(); i++)
			{
			// Set the color
			int colorIntensity=255-255*i/derivatives.size();
			
			Derivative derivative=derivatives.get(i);
			
			// Draw
			Pixel fromPixel=derivative.getFromPixel();
			Pixel toPixel=derivative.getToPixel();
			
			int fromBrightness=fromPixel.getAdjustedBrightness();
			int toBrightness=toPixel.getAdjustedBrightness();
			
			// The darker pixel of each pair is drawn red and the brighter one blue. On equal
			// brightness the from-pixel is red.
			if (fromBrightness>toBrightness)
				{
				g2.setColor(new Color(colorIntensity,0,0));
				g2.drawLine(toPixel.getX(),toPixel.getY(),toPixel.getX(),toPixel.getY());
			
				g2.setColor(new Color(0,0,colorIntensity));
				g2.drawLine(fromPixel.getX(),fromPixel.getY(),fromPixel.getX(),fromPixel.getY());
				}
			else
				{
				g2.setColor(new Color(colorIntensity,0,0));
				g2.drawLine(fromPixel.getX(),fromPixel.getY(),fromPixel.getX(),fromPixel.getY());
			
				g2.setColor(new Color(0,0,colorIntensity));
				g2.drawLine(toPixel.getX(),toPixel.getY(),toPixel.getX(),toPixel.getY());
				}
			}
		
		return image;
		}
	
	public BufferedImage imageFromText(String fontName, int fontSize, String fontStyle, String text)
		{
		// This scratch image only supplies a render context and metrics for measuring the text.
		BufferedImage imageToFind=new BufferedImage(10,10,BufferedImage.TYPE_INT_RGB);

		Graphics2D g2=imageToFind.createGraphics();
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
	        
		int style=0;
		
		// An unknown style returns null, which callers report as an invalid font style.
		if (fontStyle.equalsIgnoreCase("plain"))
			style=Font.PLAIN;
		else if (fontStyle.equalsIgnoreCase("bold"))
			style=Font.BOLD;
		else if (fontStyle.equalsIgnoreCase("italic"))
			style=Font.ITALIC;
		else if (fontStyle.equalsIgnoreCase("bolditalic"))
			style=Font.BOLD|Font.ITALIC;
		else
			return null;
		
		// Convert the font size from points to pixels using current screen resolution
		int screenRes=Toolkit.getDefaultToolkit().getScreenResolution();
		// For example, 12 pt at 96 dpi gives round(16.0) = 16 px.
		int actualSize=(int)Math.round(fontSize*screenRes/72.0);
		
		Font f=new Font(fontName,style,actualSize);
		FontRenderContext frc=g2.getFontRenderContext();
		TextLayout tl=new TextLayout(text,f,frc);
		FontMetrics fm=g2.getFontMetrics(f);
		Rectangle2D textSize=fm.getStringBounds(text,g2);
		
		int width=(int)textSize.getWidth();
		// Leading is truncated to int and removed twice, plus 1 row. TextLayout rejects an empty
		// string, so empty text fails before this point.
		int height=(int)textSize.getHeight()-(int)tl.getLeading()*2+1;
		
		imageToFind=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);

		Graphics2D g=imageToFind.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
		g.setBackground(Color.white);
		g.setColor(Color.white);
		g.fillRect(0,0,width,height);
		g.setColor(Color.black);
		tl.draw(g,0,tl.getAscent()-tl.getLeading()+1);
		
		return imageToFind;
		}
	
	public boolean mouseMoveText(String fontName, int fontSize, String fontStyle, String text)
		{
		// The flags are wait and moveTo. This call finds once and moves the mouse, with no
		// waiting.
		return waitMouseMoveText(fontName,fontSize,fontStyle,text,"",-1,false,true);
		}
	
	public boolean waitMouseMoveText(String fontName, int fontSize, String fontStyle, String text)
		{
		return waitMouseMoveText(fontName,fontSize,fontStyle,text,"",-1,true,true);
		}

	public boolean waitText(String fontName, int fontSize, String fontStyle, String text)
		{
		// This waits for the text but does not move the mouse.
		return waitMouseMoveText(fontName,fontSize,fontStyle,text,"",-1,true,false);
		}
	
	public Point findText(String fontName, int fontSize, String fontStyle, String text)
		{
		// The empty filename and -1 line number are only used in error messages.
		return findText(fontName,fontSize,fontStyle,text,"",-1);
		}
	
	private Point findText(String fontName, int fontSize, String fontStyle, String text, String scriptFilename, int lineNo)
		{
		BufferedImage imageToFind=imageFromText(fontName,fontSize,fontStyle,text);
		if (imageToFind==null)
			{
			errorLogMessage(scriptFilename,"Invalid font style (plain, bold or italic)",lineNo);
			return null;
			}
		
		// Search for the text with mode 1, and make sure we set back to the original mode when we are done
		int currentMode=mode;
		// Text is searched with mode 1. The original mode is restored on each return path below.
		mode=1;
		
		BufferedImage capture=createScreenCapture();
		Point point=findImage(capture,imageToFind);
		if (point==null)
			{
			errorLogMessage(scriptFilename,"Text not found",lineNo);
			mode=currentMode;
			return null;
			}
		
		mode=currentMode;
		
		return point;
		}
	
	private boolean waitMouseMoveText(String fontName, int fontSize, String fontStyle, String text, String scriptFilename, int lineNo, boolean wait, boolean moveTo)
		{
		BufferedImage imageToFind=imageFromText(fontName,fontSize,fontStyle,text);
		if (imageToFind==null)
			{
			errorLogMessage(scriptFilename,"Invalid font style (plain, bold or italic)",lineNo);
			return false;
			}
		
		// Search for the text with mode 1, and make sure we set back to the original mode when we are done
		int currentMode=mode;
		mode=1;
		
		BufferedImage capture=createScreenCapture();
		if (wait)
			{
			if (moveTo)
				{
				if (!waitAndMoveToImage(timeout,capture,imageToFind))
					{
					errorLogMessage(scriptFilename,"Text not found",lineNo);
					mode=currentMode;
					return false;
					}
				}
			else
				{
				if (!waitImage(timeout,capture,imageToFind))
					{
					errorLogMessage(scriptFilename,"Text not found",lineNo);
					mode=currentMode;
					return false;
					}
				}
			}
		else
			{
			Point point=findImage(capture,imageToFind);
			if (point==null)
				{
				errorLogMessage(scriptFilename,"Text not found",lineNo);
				mode=currentMode;
				return false;
				}
			
			// moveRelativeX and moveRelativeY are percentages of the found image, and 50 is its
			// centre. A width of 80 gives an offset of 40.
			double relativePosX=imageToFind.getWidth()*(moveRelativeX/100.0);
			double relativePosY=imageToFind.getHeight()*(moveRelativeY/100.0);
			lastX=(int)point.getX()+(int)relativePosX;
			lastY=(int)point.getY()+(int)relativePosY;
			// Publishing the position lets later text use {CurrentX} and {CurrentY} through
			// replaceParameters.
			parameters.put("CurrentX",Integer.toString(lastX));
			parameters.put("CurrentY",Integer.toString(lastY));
			mouseMove(lastX,lastY);
			// They are reset to the centre so a custom alignment applies to one move only.
			moveRelativeX=50;
			moveRelativeY=50;
			}
		
		mode=currentMode;
		
		return true;
		}

	public String readText(String relativeImageToFind, String fontName, int fontSize, String fontStyle, int deltaX, int deltaY, int width, int height, boolean wait, String charSet)
		{
		return readText(relativeImageToFind,fontName,fontSize,fontStyle,deltaX,deltaY,width,height,"",-1,wait,charSet);
		}
	}
