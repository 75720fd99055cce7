package veldavik;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Interprets script lines one at a time. Settings changed by commands persist on this runner for
 * later lines, and the Call commands run scripts in child runners.
 */
public class ScriptRunner implements ScriptRunnerInterface, ManualResponseInterface
{
   /**
    * Shared by every ScriptRunner, child runners included.
    */
   private static Robot robot = null;

   /**
    * Percent, settable in 1..100 through the Sensitivity command.
    */
   private int sensitivity = 95;
   private int readTextSensitivity = 88;
   /**
    * Seconds, settable in 1..600 through Timeout; the limit for every image wait.
    */
   private int timeout = 30;
   private boolean waitStableScreen = true;
   private int stableScreenTimeout = 2000;
   private int stableScreenDelay = 250;

   /**
    * Percent of the found image's width and height used by the single-value forms; 50 aims at the
    * centre.
    */
   private int moveRelativeX = 50;
   private int moveRelativeY = 50;

   private String workingDirectory = null;
   private int stepDelay = 0;
   private boolean stopIfFailed = true;
   /**
    * Last position recorded by this runner, which MouseMoveRelative, Capture and Region build on.
    */
   private int lastX = 0;
   private int lastY = 0;
   /**
    * 0 for fast, 1 for tolerant, 2 for text, 3 for auto.
    */
   private int mode = 3;

   /**
    * Ends Wait delays early and stops CallWhile loops.
    */
   private boolean stop = false;
   private boolean unique = false;
   private boolean displayImageAnalysis = false;
   private int indexPosition = 0;
   /**
    * Pass limit for CallWhile and CallWhileNot, settable in 1..1000000.
    */
   private int iterations = 1000;
   /**
    * null when no search is configured.
    */
   private List<SearchItem> searchItems = null;
   private int currentSearchItemIndex = 0;
   private boolean search2d = false;
   private boolean doubleCheck = true;
   private boolean doctor = false;
   private boolean manualRecovery = false;
   /**
    * Together with beginInstruction and beginResultParameter, this forms the Begin/Catch/End
    * state.
    */
   private boolean waitingForRecovery = false;
   private String beginInstruction = null;
   private String beginResultParameter = null;

   /**
    * When set, only manual commands execute.
    */
   private boolean manualRun = false;

   /**
    * Children started by the Call commands, removed again once they finish.
    */
   private List<ScriptRunner> childScriptRunners = new ArrayList<ScriptRunner>();

   private int writeDelay = 25;
   private boolean animateCursor = false;
   
   /**
    * -1 in all four fields means no region.
    */
   private int regionX = -1;
   private int regionY = -1;
   private int regionWidth = -1;
   private int regionHeight = -1;

   
   // Executes a single script line; returns false if the command failed.
   private boolean processNonBlankLine(String strLine, Properties parameters, String scriptFilename, int lineNo)
   {    
      // The step delay runs before every line, including skipped and unknown commands.
      if(stepDelay > 0)
         robot.delay(stepDelay);
      
      // The raw line is logged before parsing, so failing lines are recorded too.
      executionLogMessage(scriptFilename, strLine, lineNo);
     
      List<String> commandLine = splitString(strLine, ' ', '"', '"', false, false, true);
  
      // A line that yields no tokens does nothing and passes.
      if(commandLine.size() > 0)
      {
         String command = commandLine.get(0);
     
         // In a manual run only manual commands execute. Other commands count as passed so the
         // script keeps going. The step delay and the log entry above still apply to skipped
         // lines.
         if(manualRun)
         {
            if(!isManualCommand(command))
               return true;
         }

         // Commands match whole words ignoring case, so MouseMove never catches MouseMoveRelative.
         if("mousemove".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing image parameter in MouseMove command. Usage: MouseMove ImagePath", lineNo);
               return false;              
            }
            else if(commandLine.size() == 2)
            {
               String filename = commandLine.get(1);

               BufferedImage imageToFind = loadImage(filename);             
               if(imageToFind == null)
               {
                  errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                  return false; 
               }
               
               BufferedImage capture = createScreenCapture();
            
               if(!moveToImage(capture, imageToFind))
               { 
                  errorLogMessage(scriptFilename, "Image not found", lineNo);
                  return false;
               }
            }
            else if(commandLine.size() == 3)
            {
               String x = commandLine.get(1);
               String y = commandLine.get(2);

               int nextX = 0;
               int nextY = 0;
               // The X and Y lookups share one capture, taken when the first image token is met,
               // so both images are searched in the same screen state. When both tokens are
               // numbers, no capture is taken at all.
               BufferedImage capture = null;
               
               // A numeric token is an absolute screen coordinate. X and Y may mix, for example a
               // fixed X with the Y of a found image.
               if(isIntString(x))
               {
                  nextX = string2Int(x);
               }
               else
               {
                  BufferedImage imageXToFind = loadImage(x);               
                  if(imageXToFind == null)
                  {
                     errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                     return false; 
                  }
				   
                  if(capture == null)
                     capture = createScreenCapture();
				
                  Point pointX = findImage(capture, imageXToFind);
                  if(pointX == null)
                  { 
                     errorLogMessage(scriptFilename, "Image not found", lineNo);
                     return false;
                  }
				
                  // The found point is treated as the image's top-left corner and moved
                  // moveRelativeX percent across the width, then truncated. For example, a 41 px
                  // wide image found at x=300 with the default 50 gives 300 + 20 = 320.
                  double relativePosX = imageXToFind.getWidth() * ((double)moveRelativeX/100.0);
                  nextX = (int)pointX.getX() + (int)relativePosX;
               }
               
               if(isIntString(y))
               {
                  nextY = string2Int(y);
               }
               else
               {
                  BufferedImage imageYToFind = loadImage(y);            
                  if(imageYToFind == null)
                  {
                     errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                     return false; 
                  }
				
                  if(capture == null)
                     capture = createScreenCapture();
				
                  Point pointY = findImage(capture, imageYToFind);
                  if(pointY == null)
                  { 
                     errorLogMessage(scriptFilename, "Image not found", lineNo);
                     return false;
                  }
                  
                  // Same rule in height. For example, a 20 px high image at y=100 with 25 percent
                  // gives 100 + 5 = 105.
                  double relativePosY = imageYToFind.getHeight() * ((double)moveRelativeY/100.0);
                  nextY = (int)pointY.getY() + (int)relativePosY;
               }

               // MouseMoveRelative, Capture and Region later build on lastX/lastY.
               // CurrentX/CurrentY publish the same values to the script.
               lastX = nextX;
               lastY = nextY;
               
               parameters.put("CurrentX", Integer.toString(lastX));
               parameters.put("CurrentY", Integer.toString(lastY));

               mouseMove(lastX, lastY);
            }
            else if(commandLine.size() == 4)
            {
               // Four tokens give an image followed by X and Y. Each of X and Y is either an
               // offset from the image centre or a percentage of the image size.
               String xs = commandLine.get(2);
               String ys = commandLine.get(3);

               String filename = commandLine.get(1);
               
               BufferedImage imageToFind = loadImage(filename);             
               if(imageToFind == null)
               {
                  errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                  return false; 
               }
                
               BufferedImage capture = createScreenCapture();
               
               Point point = findImage(capture, imageToFind);
               if(point == null)
               {      
                  errorLogMessage(scriptFilename, "Image not found", lineNo);
                  return false;
               }

               // The offset is measured from the centre, using integer halving. For example, a 61
               // px wide image at x=100 with offset 10 gives 100 + 30 + 10 = 140.
               if(isRelativeIntString(xs))
               {
                  int rel = string2Int(xs);
                  lastX = (int)point.getX() + imageToFind.getWidth()/2 + rel;
               }
               else
               {   
                  // Otherwise the token is a percentage in 0..100 that overrides moveRelativeX for
                  // this line only. The range is checked after the screen search, so a bad value
                  // fails only after capturing.
                  int moveRelativeXTemp = string2Int(xs);
                  if(moveRelativeXTemp < 0 || moveRelativeXTemp > 100)
                  {
                     errorLogMessage(scriptFilename, "Please specify a RelativePosition between 0 and 100", lineNo);
                     return false;
                  }

                  double relativePosX = imageToFind.getWidth() * ((double)moveRelativeXTemp/100.0);
                  lastX = (int)point.getX() + (int)relativePosX;
               }
               
               // Same two forms for Y, independent of the form used for X.
               if(isRelativeIntString(ys))
               {
                  int rel = string2Int(ys);
                  lastY = (int)point.getY() + imageToFind.getHeight()/2 + rel;
               }
               else
               {
                  int moveRelativeYTemp = string2Int(ys);
                  if(moveRelativeYTemp < 0 || moveRelativeYTemp > 100)
                  {
                     errorLogMessage(scriptFilename, "Please specify a RelativePosition between 0 and 100", lineNo);
                     return false;
                  }

                  double relativePosY = imageToFind.getHeight() * ((double)moveRelativeYTemp/100.0);
                  lastY = (int)point.getY() + (int)relativePosY;
               }

               parameters.put("CurrentX", Integer.toString(lastX));
               parameters.put("CurrentY", Integer.toString(lastY));

               mouseMove(lastX, lastY);
            }
         }
         else if("mousemovetext".equalsIgnoreCase(command))
         {
            // Font and style are passed on unchecked; only Size must be an integer. Tokens after
            // the text are ignored.
            if(commandLine.size() < 5)
            {
               errorLogMessage(scriptFilename, "Missing image parameter in MouseMoveText command. Usage: MouseMoveText Font Size Style Text", lineNo);
               return false;              
            }

            String fontStr = commandLine.get(1);
            
            String sizeStr = commandLine.get(2);
            String styleStr = commandLine.get(3);
            
            String text = commandLine.get(4);
            
            if(!isIntString(sizeStr))
            {
               errorLogMessage(scriptFilename, "Please specify Size as an integer value", lineNo);
               return false;           
            }
            
            // The result of waitMouseMoveText is this line's result. MouseMoveText,
            // WaitMouseMoveText and WaitText share this argument layout and differ only in the two
            // trailing flags.
            return waitMouseMoveText(fontStr, string2Int(sizeStr), styleStr, text, scriptFilename, lineNo, false, true);
         }
         else if("waitmousemovetext".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 5)
            {
               errorLogMessage(scriptFilename, "Missing image parameter in WaitMouseMoveText command. Usage: WaitMouseMoveText Font Size Style Text", lineNo);
               return false;              
            }

            String fontStr = commandLine.get(1);
            
            String sizeStr = commandLine.get(2);
            String styleStr = commandLine.get(3);
            
            String text = commandLine.get(4);
            
            if(!isIntString(sizeStr))
            {
               errorLogMessage(scriptFilename, "Please specify Size as an integer value", lineNo);
               return false;           
            }
            
            return waitMouseMoveText(fontStr, string2Int(sizeStr), styleStr, text, scriptFilename, lineNo, true, true);
         }
         else if("readtext".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 9)
            {
               errorLogMessage(scriptFilename, "Missing image parameter in ReadText command. Usage: ReadText Font Size Style ImagePath DeltaX DeltaY Width Height [CharSet]", lineNo);
               return false;              
            }

            String fontStr = commandLine.get(1);
            
            String sizeStr = commandLine.get(2);
            String styleStr = commandLine.get(3);
            
            String filename = commandLine.get(4);
            
            String deltaXStr = commandLine.get(5);
            String deltaYStr = commandLine.get(6);
            
            String widthStr = commandLine.get(7);
            String heightStr = commandLine.get(8);
            
            // CharSet is optional and defaults to alphanum.
            String charSet = "alphanum";
            if(commandLine.size() >= 10)
               charSet = commandLine.get(9);
            
            if(!isIntString(sizeStr) || !isIntString(deltaXStr) || !isIntString(deltaYStr) || !isIntString(widthStr) || !isIntString(heightStr))
            {
               errorLogMessage(scriptFilename, "Please specify Size, DeltaX, DeltaY, Width, Height as integer value", lineNo);
               return false;           
            }
            
            int fontSize = string2Int(sizeStr);
            
            int deltaX = string2Int(deltaXStr);
            int deltaY = string2Int(deltaYStr);
            
            int width = string2Int(widthStr);
            int height = string2Int(heightStr);
            String readText = readText(filename, fontStr, fontSize, styleStr, deltaX, deltaY, width, height, scriptFilename, lineNo, false, charSet);
            
            // A null result fails the line; no message is added here.
            if(readText == null)
               return false;
            
            // Replaces any earlier ReadText value.
            parameters.put("ReadText", readText);
         }
         else if("waitreadtext".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 9)
            {
               errorLogMessage(scriptFilename, "Missing image parameter in WaitReadText command. Usage: WaitReadText Font Size Style ImagePath DeltaX DeltaY Width Height [CharSet]", lineNo);
               return false;              
            }

            String fontStr = commandLine.get(1);
            
            String sizeStr = commandLine.get(2);
            String styleStr = commandLine.get(3);
            
            String filename = commandLine.get(4);
            
            String deltaXStr = commandLine.get(5);
            String deltaYStr = commandLine.get(6);
            
            String widthStr = commandLine.get(7);
            String heightStr = commandLine.get(8);
            
            String charSet = "alphanum";
            if(commandLine.size() >= 10)
               charSet = commandLine.get(9);
            
            if(!isIntString(sizeStr) || !isIntString(deltaXStr) || !isIntString(deltaYStr) || !isIntString(widthStr) || !isIntString(heightStr))
            {
               errorLogMessage(scriptFilename, "Please specify Size, DeltaX, DeltaY, Width, Height as integer value", lineNo);
               return false;           
            }
            
            int fontSize = string2Int(sizeStr);
            
            int deltaX = string2Int(deltaXStr);
            int deltaY = string2Int(deltaYStr);
            
            int width = string2Int(widthStr);
            int height = string2Int(heightStr);
            // Identical to ReadText except for the true flag.
            String readText = readText(filename, fontStr, fontSize, styleStr, deltaX, deltaY, width, height, scriptFilename, lineNo, true, charSet);

            if(readText == null)
               return false;
            
            parameters.put("ReadText", readText);
         }
         else if("mousemoverelative".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 3)
            {
               errorLogMessage(scriptFilename, "Missing image parameter in MouseMoveRelative command. Usage: MouseMoveRelative X Y", lineNo);
               return false;              
            }

            String x = commandLine.get(1);
            String y = commandLine.get(2);
           
            if(!isIntString(x) || !isIntString(y))
            {
               errorLogMessage(scriptFilename, "Please specify x and y coordinates as integer values", lineNo);
               return false;           
            }

            // Offsets are added to the last position this runner recorded, not to a fresh cursor
            // reading. CurrentX/CurrentY are not updated here.
            lastX = lastX + string2Int(x);
            lastY = lastY + string2Int(y);
            mouseMove(lastX, lastY);
         }
         else if("wait".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Wait command. Usage: Wait NoMilliseconds/ImagePath", lineNo);
               return false;              
            }

            // One argument: milliseconds when it parses as an integer, otherwise an image path to
            // wait for.
            String filename = commandLine.get(1);

            if(isIntString(filename))
            {
               int noMilliseconds = string2Int(filename);         
               if(noMilliseconds < 0 || noMilliseconds > 1000000)
               {
                  errorLogMessage(scriptFilename, "Please specify a Wait between 0 and 1000000 milliseconds", lineNo);
                  return false;
               }
               // Zero skips the delay entirely.
               if(noMilliseconds > 0)
               {
                  // Wait in one second steps so that a stop request is noticed
                  int remaining = noMilliseconds;
                  // Each Robot.delay call here is at most 1000 ms, well inside the 0..60000 range
                  // Robot accepts. For example, 2500 runs as 1000, then 1000, then 500 followed by
                  // the break. When stop ends the loop early, the line still counts as passed.
                  while(!stop)
                  {
                     // An exception from a delay is ignored. In the 1000 ms branch, remaining was
                     // already reduced before the delay, so the loop still runs down.
                     try
                     {
                        if(remaining < 1000)
                        {
                           robot.delay(remaining);
                           break;
                        }

                        remaining = remaining - 1000;
                        robot.delay(1000);
                     }
                     catch(Exception e){}
                  }
               }
            }
            else
            {
               BufferedImage imageToFind = loadImage(filename);             
               if(imageToFind == null)
               {
                  errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                  return false; 
               }
  
               BufferedImage capture = createScreenCapture();    
               // Waits under the current timeout, set by Timeout in seconds.
               if(!waitImage(timeout, capture, imageToFind))
               {
                  errorLogMessage(scriptFilename, "Wait failed, image not found", lineNo);
                  return false;              
               }
            }
         }
         else if("waittext".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 5)
            {
               errorLogMessage(scriptFilename, "Missing image parameter in WaitText command. Usage: WaitText Font Size Style Text", lineNo);
               return false;              
            }

            String fontStr = commandLine.get(1);
            
            String sizeStr = commandLine.get(2);
            String styleStr = commandLine.get(3);
            
            String text = commandLine.get(4);
            
            if(!isIntString(sizeStr))
            {
               errorLogMessage(scriptFilename, "Please specify Size as an integer value", lineNo);
               return false;           
            }
            
            return waitMouseMoveText(fontStr, string2Int(sizeStr), styleStr, text, scriptFilename, lineNo, true, false);
         }
         else if("waitmousemove".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in WaitMouseMove command. Usage: WaitMouseMove ImagePath [PercentX] [PercentY]", lineNo);
               return false;              
            }

            // Three tokens mirror MouseMove X Y, except that each image token is looked up through
            // waitAndFindImage under the current timeout.
            if(commandLine.size() == 3)
            {
               String x = commandLine.get(1);
               String y = commandLine.get(2);
              
               int nextX = 0;
               int nextY = 0;
               BufferedImage capture = null;

               if(isIntString(x))
               {
                  nextX = string2Int(x);
               }
               else
               {
                  BufferedImage imageXToFind = loadImage(x);               
                  if(imageXToFind == null)
                  {
                     errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                     return false; 
                  }

                  if(capture == null)
                     capture = createScreenCapture();

                  Point pointX = waitAndFindImage(timeout, capture, imageXToFind);
                  if(pointX == null)
                  { 
                     errorLogMessage(scriptFilename, "Image not found", lineNo);
                     return false;
                  }
                  double relativePosX = imageXToFind.getWidth() * ((double)moveRelativeX/100.0);
                  nextX = (int)pointX.getX() + (int)relativePosX;
               }
               
               if(isIntString(y))
               {
                  nextY = string2Int(y);
               }
               else
               {
                  BufferedImage imageYToFind = loadImage(y);            
                  if(imageYToFind == null)
                  {
                     errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                     return false; 
                  }
                  
                  if(capture == null)
                     capture = createScreenCapture();
                  
                  Point pointY = waitAndFindImage(timeout, capture, imageYToFind);
                  if(pointY == null)
                  { 
                     errorLogMessage(scriptFilename, "Image not found", lineNo);
                     return false;
                  }
                  
                  double relativePosY = imageYToFind.getHeight() * ((double)moveRelativeY/100.0);
                  nextY = (int)pointY.getY() + (int)relativePosY;
               }

               lastX = nextX;
               lastY = nextY;
               
               parameters.put("CurrentX", Integer.toString(lastX));
               parameters.put("CurrentY", Integer.toString(lastY));

               mouseMove(lastX, lastY);
            }
            else if(commandLine.size() == 4)
            {
               String filename = commandLine.get(1);

               String xs = commandLine.get(2);
               String ys = commandLine.get(3);

               BufferedImage imageToFind = loadImage(filename);             
               if(imageToFind == null)
               {
                  errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                  return false; 
               }

               // The offsets here are relative to the image's top-left and are validated before
               // any capture is taken; they are then handed to waitAndMoveToImage. For example, a
               // 60 px wide image with offset 10 gives 30 + 10 = 40.
               int relativePosX = 0;
               int relativePosY = 0;

               if(isRelativeIntString(xs))
               {
                  int rel = string2Int(xs);
                  relativePosX = imageToFind.getWidth()/2 + rel;
               }
               else
               {   
                  int moveRelativeXTemp = string2Int(xs);
                  if(moveRelativeXTemp < 0 || moveRelativeXTemp > 100)
                  {
                     errorLogMessage(scriptFilename, "Please specify a RelativePosition between 0 and 100", lineNo);
                     return false;
                  }
                  relativePosX = (int)(imageToFind.getWidth() * ((double)moveRelativeXTemp/100.0));
               }

               if(isRelativeIntString(ys))
               {
                  int rel = string2Int(ys);
                  relativePosY = imageToFind.getHeight()/2 + rel;
               }
               else
               {
                  int moveRelativeYTemp = string2Int(ys);
                  if(moveRelativeYTemp < 0 || moveRelativeYTemp > 100)
                  {
                     errorLogMessage(scriptFilename, "Please specify a RelativePosition between 0 and 100", lineNo);
                     return false;
                  }
                  relativePosY = (int)(imageToFind.getHeight() * ((double)moveRelativeYTemp/100.0));
               }
               BufferedImage capture = createScreenCapture();    
               if(!waitAndMoveToImage(timeout, capture, imageToFind, relativePosX, relativePosY))
               {
                  errorLogMessage(scriptFilename, "WaitMouseMove failed, image not found", lineNo);
                  return false;              
               }
            }
            else
            {
               // Two tokens, or five or more, use only the image; any extra tokens are ignored.
               String filename = commandLine.get(1);
             
               BufferedImage imageToFind = loadImage(filename);             
               if(imageToFind == null)
               {
                  errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                  return false; 
               }
   
               BufferedImage capture = createScreenCapture();            
               if(!waitAndMoveToImage(timeout, capture, imageToFind))
               {
                  errorLogMessage(scriptFilename, "WaitMouseMove failed, image not found", lineNo);
                  return false;              
               }
            }
         }
         else if("mouseleftclick".equalsIgnoreCase(command))
         {
            // The button is pressed and released with no pause between. The separate Press and
            // Release commands allow a drag with moves in between.
            robot.mousePress(InputEvent.BUTTON1_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_MASK);
         }
         else if("mousemiddleclick".equalsIgnoreCase(command))
         {
            robot.mousePress(InputEvent.BUTTON2_MASK); 
            robot.mouseRelease(InputEvent.BUTTON2_MASK);
         }
         else if("mouserightclick".equalsIgnoreCase(command))
         {
            robot.mousePress(InputEvent.BUTTON3_MASK); 
            robot.mouseRelease(InputEvent.BUTTON3_MASK);
         }
         else if("mouseleftpress".equalsIgnoreCase(command))
         {
            robot.mousePress(InputEvent.BUTTON1_MASK);
         }
         else if("mousemiddlepress".equalsIgnoreCase(command))
         {
            robot.mousePress(InputEvent.BUTTON2_MASK); 
         }
         else if("mouserightpress".equalsIgnoreCase(command))
         {
            robot.mousePress(InputEvent.BUTTON3_MASK); 
         }
         else if("mouseleftrelease".equalsIgnoreCase(command))
         {
            robot.mouseRelease(InputEvent.BUTTON1_MASK);
         }
         else if("mousemiddlerelease".equalsIgnoreCase(command))
         {
            robot.mouseRelease(InputEvent.BUTTON2_MASK); 
         }
         else if("mouserightrelease".equalsIgnoreCase(command))
         {
            robot.mouseRelease(InputEvent.BUTTON3_MASK); 
         }
         else if("mousescroll".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in MouseScroll command. Usage: MouseScroll Steps", lineNo);
               return false;              
            }
            
            String sensitivityStr = commandLine.get(1);

            if(!isIntString(sensitivityStr))
            {
               errorLogMessage(scriptFilename, "Please specify a value between -100 and 100", lineNo);
               return false;     
            }

            int steps = string2Int(sensitivityStr);
            // The value goes straight to Robot.mouseWheel. Negative values scroll up or away from
            // the user, positive values down or towards the user.
            if(steps < -100 || steps > 100)
            {
               errorLogMessage(scriptFilename, "Please specify a value between -100 and 100", lineNo);
               return false;     
            }
            robot.mouseWheel(steps);     
         }
         else if("write".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Write command. Usage: Write Text to write", lineNo);
               return false;              
            }
            String text = commandLine.get(1);
            write(text);
         }
         else if("type".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Type command. Usage: Type Text to type", lineNo);
               return false;              
            }
            String text = commandLine.get(1);
            type(text);
         }
         else if("copy".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Copy command. Usage: Copy Text to add to clipboard", lineNo);
               return false;              
            }
            String text = commandLine.get(1);
            copy(text);
         }
         else if("paste".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Paste command. Usage: Paste Text to write", lineNo);
               return false;              
            }
            
            String text = commandLine.get(1);
            
            paste(text);
         }
         else if("verify".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing image parameter in Verify command. Usage: Verify ImagePath [X] [Y]", lineNo);
               return false;              
            }

            if(commandLine.size() == 4)
            {
               String filename = commandLine.get(1);

               String xc = commandLine.get(2);
               String yc = commandLine.get(3);

               if(!isIntString(xc) || !isIntString(yc))
               {
                  errorLogMessage(scriptFilename, "Please specify coordinates as an integer value", lineNo);
                  return false;           
               }

               BufferedImage imageToFind = loadImage(filename);
               if(imageToFind == null)
               {
                  errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                  return false; 
               }
			
               BufferedImage capture = createScreenCapture();

               // X and Y name the expected centre of the image, while verify takes the top-left.
               // For example, a 30x20 image expected at 200,100 is checked at 185,90.
               int targetX = string2Int(xc) - imageToFind.getWidth()/2;
               int targetY = string2Int(yc) - imageToFind.getHeight()/2;

               double percentMatch = verify(capture, imageToFind, targetX, targetY);         
               // Any positive match percentage passes; the value itself is only logged.
               if(percentMatch > 0)
               {
                  executionLogMessage(scriptFilename, "Verification ok, image: \"" + filename + "\" found at: " + xc + ", " + yc + " match: " + double2String(percentMatch) + "%", lineNo);
               }
               else
               {
                  errorLogMessage(scriptFilename, "Verification failed, image not found at: " + xc + ", " + yc, lineNo);
                  return false;
               }
            }
            else
            {
               // Any token count other than four searches the whole capture and ignores extra
               // tokens.
               String filename = commandLine.get(1);

               BufferedImage imageToFind = loadImage(filename);
               if(imageToFind == null)
               {
                  errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                  return false; 
               }
			
               BufferedImage capture = createScreenCapture();
            
               Point point = findImage(capture, imageToFind);
               if(point == null)
               {        
                  errorLogMessage(scriptFilename, "Verification failed, image not found", lineNo);
                  return false;
               }

               executionLogMessage(scriptFilename, "Verification ok, image: \"" + filename + "\" found at: " + (int)point.getX() + ", " + (int)point.getY(), lineNo);
            }
         }
         else if("waitverify".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing image parameter in WaitVerify command. Usage: WaitVerify ImagePath", lineNo);
               return false;              
            }

            String filename = commandLine.get(1);

            BufferedImage imageToFind = loadImage(filename);
            if(imageToFind == null)
            {
               errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
               return false; 
            }

            BufferedImage capture = createScreenCapture();
          
            // Waits through waitAndFindImage under the current timeout, starting from the capture
            // just taken.
            Point point = waitAndFindImage(timeout, capture, imageToFind);
            if(point == null)
            {
               errorLogMessage(scriptFilename, "Verification failed, image not found", lineNo);
               return false;
            }

            executionLogMessage(scriptFilename, "Verification ok, image: \"" + filename + "\" found at: " + (int)point.getX() + ", " + (int)point.getY(), lineNo);
         }
         else if("verifynot".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing image parameter in VerifyNot command. Usage: VerifyNot ImagePath", lineNo);
               return false;              
            }

            String filename = commandLine.get(1);

            BufferedImage imageToFind = loadImage(filename);
            if(imageToFind == null)
            {
               errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
               return false; 
            }
			
            BufferedImage capture = createScreenCapture();
         
            // The screen is checked once with no waiting. The line fails as soon as the image
            // appears in that single capture.
            Point point = findImage(capture, imageToFind);
            if(point != null)
            {      
               errorLogMessage(scriptFilename, "Verification failed, image: \"" + filename + "\" found at: " + (int)point.getX() + ", " + (int)point.getY(), lineNo);
               return false;
            }

            executionLogMessage(scriptFilename, "Verification ok, image not found", lineNo);
         }
         else if("sensitivity".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Sensitivity command. Usage: Sensitivity Percent", lineNo);
               return false;              
            }

            String sensitivityStr = commandLine.get(1);
            
            if(!isIntString(sensitivityStr))
            {
               errorLogMessage(scriptFilename, "Please specify a Sensitivity between 1 and 100", lineNo);
               return false;     
            }
            int sensitivityPercent = string2Int(sensitivityStr);
            if(sensitivityPercent < 1 || sensitivityPercent > 100)
            {
               errorLogMessage(scriptFilename, "Please specify a Sensitivity between 1 and 100", lineNo);
               return false;     
            }
            // A rejected value leaves the previous setting in place; the same holds for every
            // setting command below.
            sensitivity = sensitivityPercent;
         }
         else if("readtextsensitivity".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in ReadTextSensitivity command. Usage: ReadTextSensitivity Percent", lineNo);
               return false;              
            }

            String sensitivityStr = commandLine.get(1);
            
            if(!isIntString(sensitivityStr))
            {
               errorLogMessage(scriptFilename, "Please specify a ReadTextSensitivity between 1 and 100", lineNo);
               return false;     
            }
            int sensitivityPercent = string2Int(sensitivityStr);
            if(sensitivityPercent < 1 || sensitivityPercent > 100)
            {
               errorLogMessage(scriptFilename, "Please specify a ReadTextSensitivity between 1 and 100", lineNo);
               return false;     
            }
            readTextSensitivity = sensitivityPercent;
         }
         else if("timeout".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Timeout command. Usage: Timeout Seconds", lineNo);
               return false;              
            }

            String timeoutStr = commandLine.get(1);
            
            if(!isIntString(timeoutStr))
            {
               errorLogMessage(scriptFilename, "Please specify a Timeout between 1 and 600", lineNo);
               return false;     
            }
            
            int timeoutSeconds = string2Int(timeoutStr);
            if(timeoutSeconds < 1 || timeoutSeconds > 600)
            {
               errorLogMessage(scriptFilename, "Please specify a Timeout between 1 and 600", lineNo);
               return false;     
            }
            // Passed as the limit to waitImage, waitAndFindImage and waitAndMoveToImage.
            timeout = timeoutSeconds;
         }
         else if("iterations".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Iterations command. Usage: Iterations No", lineNo);
               return false;              
            }

            String timeoutStr = commandLine.get(1);
            
            if(!isIntString(timeoutStr))
            {
               errorLogMessage(scriptFilename, "Please specify a value between 1 and 1000000", lineNo);
               return false;     
            }
            
            int timeoutSeconds = string2Int(timeoutStr);
            if(timeoutSeconds < 1 || timeoutSeconds > 1000000)
            {
               errorLogMessage(scriptFilename, "Please specify a value between 1 and 1000000", lineNo);
               return false;     
            }
            // Caps the passes of CallWhile and CallWhileNot.
            iterations = timeoutSeconds;
         }
         else if("relativeposition".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 3)
            {
               errorLogMessage(scriptFilename, "Missing parameter in RelativePosition command. Usage: RelativePosition PercentX PercentY", lineNo);
               return false;              
            }

            String percentX = commandLine.get(1);
            String percentY = commandLine.get(2);
            
            // Both percentages are checked before either is stored, so a bad Y also leaves X
            // unchanged. They become the defaults for image tokens in the three-token MouseMove
            // and WaitMouseMove forms.
            int moveRelativeXTemp = string2Int(percentX);
            int moveRelativeYTemp = string2Int(percentY);
            
            if(moveRelativeXTemp < 0 || moveRelativeXTemp > 100)
            {
               errorLogMessage(scriptFilename, "Please specify a RelativePosition between 0 and 100", lineNo);
               return false;     
            }
            if(moveRelativeYTemp < 0 || moveRelativeYTemp > 100)
            {
               errorLogMessage(scriptFilename, "Please specify a RelativePosition between 0 and 100", lineNo);
               return false; 
            }
            moveRelativeX = moveRelativeXTemp;
            moveRelativeY = moveRelativeYTemp;
         }
         else if("stepdelay".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in StepDelay command. Usage: StepDelay Milliseconds", lineNo);
               return false;              
            }

            String milliseconds = commandLine.get(1);
            
            if(!isIntString(milliseconds))
            {
               errorLogMessage(scriptFilename, "Please specify a StepDelay between 0 and 1000000", lineNo);
               return false;     
            }
            
            int delayMilliseconds = string2Int(milliseconds);
            if(delayMilliseconds < 0 || delayMilliseconds > 1000000)
            {
               errorLogMessage(scriptFilename, "Please specify a StepDelay between 0 and 1000000", lineNo);
               return false;     
            }
            // Takes effect from the next line, because the delay runs at the start of each line.
            stepDelay = delayMilliseconds;
         }
         else if("writedelay".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in WriteDelay command. Usage: WriteDelay Milliseconds", lineNo);
               return false;              
            }

            String milliseconds = commandLine.get(1);
            
            if(!isIntString(milliseconds))
            {
               errorLogMessage(scriptFilename, "Please specify a WriteDelay between 0 and 1000000", lineNo);
               return false;     
            }
            
            int delayMilliseconds = string2Int(milliseconds);
            if(delayMilliseconds < 0 || delayMilliseconds > 1000000)
            {
               errorLogMessage(scriptFilename, "Please specify a WriteDelay between 0 and 1000000", lineNo);
               return false;     
            }
            writeDelay = delayMilliseconds;
         }
         else if("stablescreendelay".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in StableScreenDelay command. Usage: StableScreenDelay Milliseconds", lineNo);
               return false;              
            }

            String milliseconds = commandLine.get(1);
            
            if(!isIntString(milliseconds))
            {
               errorLogMessage(scriptFilename, "Please specify a StableScreenDelay between 0 and 1000000", lineNo);
               return false;     
            }
            
            int delayMilliseconds = string2Int(milliseconds);
            if(delayMilliseconds < 0 || delayMilliseconds > 1000000)
            {
               errorLogMessage(scriptFilename, "Please specify a StableScreenDelay between 0 and 1000000", lineNo);
               return false;     
            }
            stableScreenDelay = delayMilliseconds;
         }
         else if("stablescreentimeout".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in StableScreenTimeout command. Usage: StableScreenTimeout Seconds", lineNo);
               return false;              
            }

            String milliseconds = commandLine.get(1);
            
            if(!isIntString(milliseconds))
            {
               errorLogMessage(scriptFilename, "Please specify a StepDelay StableScreenTimeout 0 and 1000000", lineNo);
               return false;     
            }
            
            int delayMilliseconds = string2Int(milliseconds);
            if(delayMilliseconds < 0 || delayMilliseconds > 1000000)
            {
               errorLogMessage(scriptFilename, "Please specify a StableScreenTimeout between 0 and 1000000", lineNo);
               return false;     
            }
            stableScreenTimeout = delayMilliseconds;
         }
         else if("workingdirectory".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in WorkingDirectory command. Usage: WorkingDirectory FolderPath", lineNo);
               return false;              
            }
            // Stored as given; in this method only Start uses it.
            workingDirectory = commandLine.get(1);
         }
         else if("set".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 3)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Set command. Usage: Set Parameter Value", lineNo);
               return false;              
            }

            String parameter = commandLine.get(1);
            String value = commandLine.get(2);
            
            // Replaces any existing value under the same name.
            parameters.put(parameter, value);
         }
         else if("start".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing image parameter in Start command. Usage: Start ApplicationPath", lineNo);
               return false;              
            }

            String commandString = commandLine.get(1);
            // Only Start checks its result. StartFile and StartWeb lines pass unless the call
            // throws.
            if(!start(workingDirectory, commandString))
            {
               errorLogMessage(scriptFilename, "Failed to start: " + commandString, lineNo);
               return false;
            }
         }
         else if("startfile".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in StartFile command. Usage: StartFile FilePath", lineNo);
               return false;              
            }
            String commandString = commandLine.get(1);
            startFile(commandString);
         }
         else if("startweb".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in StartWeb command. Usage: StartWeb URL", lineNo);
               return false;              
            }
            String commandString = commandLine.get(1);
            startWeb(commandString);
         }
         else if("stopiffailed".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in StopIfFailed command. Usage: StopIfFailed Yes/No", lineNo);
               return false;              
            }

            String param = commandLine.get(1);
            // Accepts only yes or no, ignoring case. Anything else fails and keeps the old
            // setting.
            if(param.equalsIgnoreCase("no"))
            {
               stopIfFailed = false;
            }
            else if(param.equalsIgnoreCase("yes"))
            {
               stopIfFailed = true;
            }
            else
            {
               errorLogMessage(scriptFilename, "Invalid StopIfFailed option, specify Yes or No", lineNo);
               return false; 
            }
         }
         else if("doublecheck".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in DoubleCheck command. Usage: DoubleCheck Yes/No", lineNo);
               return false;              
            }

            String param = commandLine.get(1);
            if(param.equalsIgnoreCase("no"))
            {
               doubleCheck = false;
            }
            else if(param.equalsIgnoreCase("yes"))
            {
               doubleCheck = true;
            }
            else
            {
               errorLogMessage(scriptFilename, "Invalid DoubleCheck option, specify Yes or No", lineNo);
               return false; 
            }
         }
         else if("animatecursor".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in AnimateCursor command. Usage: AnimateCursor Yes/No", lineNo);
               return false;              
            }

            String param = commandLine.get(1);
            if(param.equalsIgnoreCase("no"))
            {
               animateCursor = false;
            }
            else if(param.equalsIgnoreCase("yes"))
            {
               animateCursor = true;
            }
            else
            {
               errorLogMessage(scriptFilename, "Invalid AnimateCursor option, specify Yes or No", lineNo);
               return false; 
            }
         }
         else if("doctor".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Doctor command. Usage: Doctor Yes/No", lineNo);
               return false;              
            }

            String param = commandLine.get(1);
            if(param.equalsIgnoreCase("no"))
            {
               doctor = false;
            }
            else if(param.equalsIgnoreCase("yes"))
            {
               doctor = true;
            }
            else
            {
               errorLogMessage(scriptFilename, "Invalid Doctor option, specify Yes or No", lineNo);
               return false; 
            }
         }
		   else if("manualrecovery".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in ManualRecovery command. Usage: ManualRecovery Yes/No", lineNo);
               return false;              
            }

            String param = commandLine.get(1);
            if(param.equalsIgnoreCase("no"))
            {
               manualRecovery = false;
            }
            else if(param.equalsIgnoreCase("yes"))
            {
               manualRecovery = true;
            }
            else
            {
               errorLogMessage(scriptFilename, "Invalid ManualRecovery option, specify Yes or No", lineNo);
               return false; 
            }
         }
         else if("mode".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Mode command. Usage: Mode Fast/Tolerant/Text", lineNo);
               return false;              
            }

            String param = commandLine.get(1);
            // Stored as 0 for fast, 1 for tolerant, 2 for text and 3 for auto; 3 is the default.
            if(param.equalsIgnoreCase("fast"))
            {
               mode = 0;
            }
            else if(param.equalsIgnoreCase("tolerant"))
            {
               mode = 1;
            }
            else if(param.equalsIgnoreCase("text"))
            {
               mode = 2;
            }
            else if(param.equalsIgnoreCase("auto"))
            {
               mode = 3;
            }
            else
            {
               errorLogMessage(scriptFilename, "Invalid Mode option, specify Auto, Fast, Tolerant or Text", lineNo);
               return false; 
            }
         }
         else if("call".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Call command. Usage: Call [Iterations] [Parameters] ScriptPath", lineNo);
               return false;              
            }

            // Every token after Call goes to the child unchanged, and runScript interprets them.
            String params[] = new String[commandLine.size() - 1];
            for(int i = 1; i < commandLine.size(); i++)
            {
               params[i - 1] = commandLine.get(i);
            }

            ScriptRunner sr = createChildScriptRunner();
            // A failing child fails this line. The child is removed from childScriptRunners in
            // both outcomes.
            if(!sr.runScript(params))
            {
               childScriptRunners.remove(sr);
               return false;
            }
            else
            {
               childScriptRunners.remove(sr);
            }
         }
         else if("callif".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 3)
            {
               errorLogMessage(scriptFilename, "Missing parameter in CallIf command. Usage: CallIf ImagePath [Iterations] [Parameters] ScriptPath", lineNo);
               return false;              
            }

            String filename = commandLine.get(1);

            BufferedImage imageToFind = loadImage(filename);             
            if(imageToFind == null)
            {
               errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
               return false; 
            }
			
            BufferedImage capture = createScreenCapture();
         
            Point point = findImage(capture, imageToFind);
            // The image is checked once. If it is absent, the line passes without calling the
            // child.
            if(point != null)
            {
               // Tokens after the image are passed to the child unchanged.
               String params[] = new String[commandLine.size() - 2];
               for(int i = 2; i < commandLine.size(); i++)
               {
                  params[i - 2] = commandLine.get(i);
               }
               
               ScriptRunner sr = createChildScriptRunner();
               if(!sr.runScript(params))
               {
                  childScriptRunners.remove(sr);
                  return false;
               }  
               else
               {
                  childScriptRunners.remove(sr);
               }
            }
         }
         else if("callifnot".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 3)
            {
               errorLogMessage(scriptFilename, "Missing parameter in CallIfNot command. Usage: CallIfNot ImagePath [Iterations] [Parameters] ScriptPath", lineNo);
               return false;              
            }

            String filename = commandLine.get(1);

            BufferedImage imageToFind = loadImage(filename);             
            if(imageToFind == null)
            {
               errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
               return false; 
            }
			
            BufferedImage capture = createScreenCapture();
         
            Point point = findImage(capture, imageToFind);
            // Inverse of CallIf: the child runs only when the image is absent from this single
            // capture.
            if(point == null)
            {
               String params[] = new String[commandLine.size() - 2];
               for(int i = 2; i < commandLine.size(); i++)
               {
                  params[i - 2] = commandLine.get(i);
               }
               ScriptRunner sr = createChildScriptRunner();
               if(!sr.runScript(params))
               {
                  childScriptRunners.remove(sr);
      				return false;
            	}
               else
               {
                  childScriptRunners.remove(sr);
               }
            }
         }
         else if("callwhile".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 3)
            {
               errorLogMessage(scriptFilename, "Missing parameter in CallWhile command. Usage: CallWhile ImagePath [Iterations] [Parameters] ScriptPath", lineNo);
               return false;              
            }

            String filename = commandLine.get(1);

            BufferedImage imageToFind = loadImage(filename);             
            if(imageToFind == null)
            {
               errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
               return false; 
            }
			// A fresh capture is taken before every pass, so the child runs again only while the
			// image is still visible. At most iterations passes run, and reaching that cap ends
			// the loop with the line passing. Unlike Wait, a stop request here fails the line.
			for(int j = 0; j < iterations; j++)
			{
				if(stop)
					return false;
				
				BufferedImage capture = createScreenCapture();
         
				Point point = findImage(capture, imageToFind);
				if(point == null)
				break;
				
				String params[] = new String[commandLine.size() - 2];
				for(int i = 2; i < commandLine.size(); i++)
				{
				params[i - 2] = commandLine.get(i);
				}
				ScriptRunner sr = createChildScriptRunner();
				if(!sr.runScript(params))
				{
					childScriptRunners.remove(sr);
   					return false;
				}
				else
				{
					childScriptRunners.remove(sr);
				}
			}
         }
         else if("callwhilenot".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 3)
            {
               errorLogMessage(scriptFilename, "Missing parameter in CallWhileNot command. Usage: CallWhileNot ImagePath [Iterations] [Parameters] ScriptPath", lineNo);
               return false;              
            }

            String filename = commandLine.get(1);

            BufferedImage imageToFind = loadImage(filename);             
            if(imageToFind == null)
            {
               errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
               return false; 
            }
			// Mirror of CallWhile. The child runs only while the image is absent from a fresh
			// capture, for at most iterations passes, and a stop request fails the line.
			for(int j = 0; j < iterations; j++)
			{
				if(stop)
					return false;
				
				BufferedImage capture = createScreenCapture();
         
				Point point = findImage(capture, imageToFind);
				if(point != null)
				break;
				
				String params[] = new String[commandLine.size() - 2];
				for(int i = 2; i < commandLine.size(); i++)
				{
				params[i - 2] = commandLine.get(i);
				}
				ScriptRunner sr = createChildScriptRunner();
				if(!sr.runScript(params))
				{
					childScriptRunners.remove(sr);
   					return false;
				}
				else
				{
					childScriptRunners.remove(sr);
				}
			}
         }
         else if("uniqueposition".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in UniquePosition command. Usage: UniquePosition Yes/No", lineNo);
               return false;              
            }

            String param = commandLine.get(1);
            if(param.equalsIgnoreCase("no"))
            {
               unique = false;
            }
            else if(param.equalsIgnoreCase("yes"))
            {
               unique = true;
            }
            else
            {
               errorLogMessage(scriptFilename, "Invalid UniquePosition option, specify Yes or No", lineNo);
               return false; 
            }
         }
         else if("indexposition".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in IndexPosition command. Usage: IndexPosition Index", lineNo);
               return false;              
            }
            String str = commandLine.get(1);
            if(!isIntString(str))
            {
               errorLogMessage(scriptFilename, "Please specify an IndexPosition between 0 and 1000", lineNo);
               return false;
            }
            int no = string2Int(str);
            // IndexPosition accepts 0..1000.
            if(no < 0 || no > 1000)
            {
               errorLogMessage(scriptFilename, "Please specify an IndexPosition between 0 and 1000", lineNo);
               return false;
            }
            indexPosition = no;
         }
         else if("search".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               // reset search
               searchItems = null;
               currentSearchItemIndex = 0;
               search2d = false;
            }
            else
            {
               // search2d is cleared and searchItems replaced before any token is checked. A
               // failing token therefore leaves the new list holding only the items before it.
               search2d = false;
               searchItems = new ArrayList<SearchItem>();
               currentSearchItemIndex = 0;

               for(int i = 1; i < commandLine.size(); i++)
               {
                  String filename = commandLine.get(i);

                  // An integer token is a scroll step count in -100..100, the same range
                  // MouseScroll accepts. Any other token must load as an image.
                  if(isIntString(filename))
                  {
                     int steps = string2Int(filename);
                     if(steps < -100 || steps > 100)
                     {
                        errorLogMessage(scriptFilename, "Please specify a value between -100 and 100", lineNo);
                        return false;    
                     }

                     searchItems.add(new SearchItem(steps));
                  }
                  else
                  {
                     BufferedImage imageToFind = loadImage(filename);            
                     if(imageToFind == null)
                     {
                        errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                        return false; 
                     }

                     searchItems.add(new SearchItem(imageToFind));
                  }
               }
            }
         }
         else if("search2d".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               // reset search
               searchItems = null;
               currentSearchItemIndex = 0;
               search2d = false;
            }
            else
            {
               // Same token rules as Search. Only the search2d flag differs.
               search2d = true;

               searchItems = new ArrayList<SearchItem>();
               currentSearchItemIndex = 0;

               for(int i = 1; i < commandLine.size(); i++)
               {
                  String filename = commandLine.get(i);

                  if(isIntString(filename))
                  {
                     int steps = string2Int(filename);
                     if(steps < -100 || steps > 100)
                     {
                        errorLogMessage(scriptFilename, "Please specify a value between -100 and 100", lineNo);
                        return false;     
                     }

                     searchItems.add(new SearchItem(steps));
                  }
                  else
                  {
                     BufferedImage imageToFind = loadImage(filename);            
                     if(imageToFind == null)
                     {
                        errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                        return false; 
                     }

                     searchItems.add(new SearchItem(imageToFind));
                  }               
               }
            }
         }
         else if("manualtest".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in ManualTest command. Usage: ManualTest Instruction [Instruction|ImagePath|ResultParameter=]", lineNo);
               return false;              
            }

            String resultParameter = null;
            StringBuffer instruction = new StringBuffer();
            
            for(int i = 1; i < commandLine.size(); i++)
            {
               String param = commandLine.get(i);

               // A token ending in '=' names the result parameter passed to manualTest, and the
               // last such token wins. Other tokens are joined with no separator, with image paths
               // wrapped as img tags. For example, "Answer=" sets resultParameter to Answer.
               if(param.endsWith("="))
                  resultParameter = param.substring(0, param.length() - 1).trim();
               else
               {
                  if(isImage(param))
                     instruction.append("<img src='" + param + "'/>");
                  else
                     instruction.append(param);
               }
            }
            
            // The manual test's answer is this line's result.
            return manualTest(instruction.toString(), scriptFilename, lineNo, resultParameter);
         }
         else if("display".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 4)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Display command. Usage: Display Width Hight Instruction|ImagePath [Instruction|ImagePath]", lineNo);
               return false;              
            }

            String width = commandLine.get(1);
            String height = commandLine.get(2);
           
            if(!isIntString(width) || !isIntString(height))
            {
               errorLogMessage(scriptFilename, "Please specify Width and Height as an integer values", lineNo);
               return false;           
            }
            
            int widthValue = string2Int(width);
            int heightValue = string2Int(height);
            
            List<String> images = new ArrayList<String>();
            // Items start at token 3, so a Display line needs at least one. Each token becomes its
            // own list entry.
            for(int i = 3; i < commandLine.size(); i++)
            {
               String param = commandLine.get(i);
               
               if(isImage(param))
                  images.add("<img src='" + param + "'/>");
               else
                  images.add(param);
            }
            
            DisplayDialog dialog = new DisplayDialog(widthValue, heightValue); 
            dialog.showDialog(images);
            
            // Display always passes once the dialog call returns.
            return true;
         }
         else if("begin".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Begin command. Usage: Begin Instruction [Instruction|ImagePath|ResultParameter=]", lineNo);
               return false;              
            }

            // Outside manual recovery and manual runs, Begin is a no-op and any earlier
            // instruction is kept.
            if(manualRecovery || manualRun)
            {
               beginResultParameter = null;
               StringBuffer instruction = new StringBuffer();
               
               for(int i = 1; i < commandLine.size(); i++)
               {
                  String param = commandLine.get(i);

                  // Same token rules as ManualTest, but the result is kept until End shows it.
                  if(param.endsWith("="))
                     beginResultParameter = param.substring(0, param.length() - 1).trim();
                  else
                  {
                     if(isImage(param))
                        instruction.append("<img src='" + param + "'/>");
                     else
                        instruction.append(param);
                  }
               }
               beginInstruction = instruction.toString();
            }
         }
         else if("catch".equalsIgnoreCase(command))
         {
            // Catch toggles on the recovery state. If a recovery wait is already open and Begin
            // has left an instruction, Catch only closes the wait and keeps that instruction for
            // End. In every other case it opens the wait and drops any pending instruction. End
            // then has nothing to show until another Begin records one.
            if(waitingForRecovery && beginInstruction != null)
            {
               waitingForRecovery = false;
            }
            else
            {
               waitingForRecovery = true;
               beginInstruction = null;
               beginResultParameter = null;
            }
         }
         else if("end".equalsIgnoreCase(command))
         {
            // A pending Begin instruction is shown as a manual test only while a recovery wait is
            // open or during a manual run. In that case the result of manualTest becomes this
            // line's result. Every path through End clears the Begin/Catch state, so it never
            // carries into the next block.
            if(waitingForRecovery || manualRun)
            {
               if(beginInstruction != null)
               {
                  boolean passed = manualTest(beginInstruction, scriptFilename, lineNo, beginResultParameter);

                  waitingForRecovery = false;
                  beginInstruction = null;
                  beginResultParameter = null;

                  return passed;
               }
            }
            waitingForRecovery = false;
            beginInstruction = null;
            beginResultParameter = null;
         }
         else if("waitstablescreen".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in WaitStableScreen command. Usage: WaitStableScreen Yes/No", lineNo);
               return false;              
            }

            String param = commandLine.get(1);
            if(param.equalsIgnoreCase("no"))
            {
               waitStableScreen = false;
            }
            else if(param.equalsIgnoreCase("yes"))
            {
               waitStableScreen = true;
            }
            else
            {
               errorLogMessage(scriptFilename, "Invalid WaitStableScreen option, specify Yes or No", lineNo);
               return false; 
            }
         }
         else if("displayimageanalysis".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in DisplayImageAnalysis command. Usage: DisplayImageAnalysis Yes/No", lineNo);
               return false;              
            }

            String param = commandLine.get(1);
            if(param.equalsIgnoreCase("no"))
            {
               displayImageAnalysis = false;
            }
            else if(param.equalsIgnoreCase("yes"))
            {
               displayImageAnalysis = true;
            }
            else
            {
               errorLogMessage(scriptFilename, "Invalid DisplayImageAnalysis option, specify Yes or No", lineNo);
               return false; 
            }
         }
         else if("capture".equalsIgnoreCase(command))
         {
            if(commandLine.size() == 1)
            {
               BufferedImage capture = createFullScreenCapture();
            
               // The file is named after the current millisecond, so two captures in the same
               // millisecond share one path. The saved path is published as CapturedImage.
               String filepath = getImageFolder() + "/" + System.currentTimeMillis() + ".png";
               savePngImage(capture, filepath);   
               
               parameters.put("CapturedImage", filepath);
            }
            else if(commandLine.size() == 3)
            {
               String width = commandLine.get(1);
               String height = commandLine.get(2);
              
               if(!isIntString(width) || !isIntString(height))
               {
                  errorLogMessage(scriptFilename, "Please specify Width and Height as integer values", lineNo);
                  return false;           
               }
               
               int widthValue = string2Int(width);
               int heightValue = string2Int(height);

               BufferedImage capture = createFullScreenCapture();
               
               // This builds a width by height box centred on lastX/lastY and passes it to
               // cutFrame with the capture size before cutting. Odd sizes lose a pixel to integer
               // halving: width 301 at lastX 500 spans 350..650, which is 300 wide.
               Box box = new Box(lastX - widthValue/2, lastY - heightValue/2, lastX + widthValue/2, lastY + heightValue/2); 
               box.cutFrame(0, 0, capture.getWidth(), capture.getHeight());
               BufferedImage imageCut = getSubimage(capture, box.getX(), box.getY(), box.getWidth(), box.getHeight());
               
               String filepath = getImageFolder() + "/" + System.currentTimeMillis() + ".png";           
               savePngImage(imageCut, filepath);
               
               parameters.put("CapturedImage", filepath);
            }
            else if(commandLine.size() == 5)
            {
               String x = commandLine.get(1);
               String y = commandLine.get(2);
               String width = commandLine.get(3);
               String height = commandLine.get(4);
              
               if(!isIntString(x) || !isIntString(y) || !isIntString(width) || !isIntString(height))
               {
                  errorLogMessage(scriptFilename, "Please specify X, Y, Width and Height as integer values", lineNo);
                  return false;           
               }
               
               int xValue = string2Int(x);
               int yValue = string2Int(y);
               int widthValue = string2Int(width);
               int heightValue = string2Int(height);

               BufferedImage capture = createFullScreenCapture();
               
               // Here X and Y are the top-left corner, not the centre as in the two-value form.
               Box box = new Box(xValue, yValue, xValue + widthValue, yValue + heightValue); 
               box.cutFrame(0, 0, capture.getWidth(), capture.getHeight());
               BufferedImage imageCut = getSubimage(capture, box.getX(), box.getY(), box.getWidth(), box.getHeight());
               
               String filepath = getImageFolder() + "/" + System.currentTimeMillis() + ".png";           
               savePngImage(imageCut, filepath);
               
               parameters.put("CapturedImage", filepath);
            }
            else
            {
               // Two tokens, four tokens, or six or more are rejected.
               errorLogMessage(scriptFilename, "Missing image parameter in Capture command. Usage: Capture [X] [Y] [Width] [Height]", lineNo);
               return false;              
            }
         }
         else if("region".equalsIgnoreCase(command))
         {
            if(commandLine.size() == 1)
            {
               // -1 in all four fields means no region. The same values are published so scripts
               // see the reset, with Region becoming "-1 -1 -1 -1".
               regionX = -1;
               regionY = -1;
               regionWidth = -1;
               regionHeight = -1;
               
               parameters.put("RegionX", Integer.toString(regionX));
               parameters.put("RegionY", Integer.toString(regionY));
               parameters.put("RegionWidth", Integer.toString(regionWidth));
               parameters.put("RegionHeight", Integer.toString(regionHeight));
               parameters.put("Region", Integer.toString(regionX) + " " + Integer.toString(regionY) + " " + Integer.toString(regionWidth) + " " + Integer.toString(regionHeight));
            }
            else if(commandLine.size() == 3)
            {
               String width = commandLine.get(1);
               String height = commandLine.get(2);
              
               if(!isIntString(width) || !isIntString(height))
               {
                  errorLogMessage(scriptFilename, "Please specify Width and Height as integer values", lineNo);
                  return false;           
               }
               
               int widthValue = string2Int(width);
               int heightValue = string2Int(height);
               
               // Same centred geometry as Capture with two values, based on lastX/lastY.
               Box box = new Box(lastX - widthValue/2, lastY - heightValue/2, lastX + widthValue/2, lastY + heightValue/2); 

               // Bounded by the full screen size, since no image is captured here.
               Rectangle size = fullScreenCaptureSize();
               
               box.cutFrame(0, 0, (int)size.getWidth(), (int)size.getHeight());
               
               regionX = box.getX();
               regionY = box.getY();
               regionWidth = box.getWidth();
               regionHeight = box.getHeight();
               
               parameters.put("RegionX", Integer.toString(regionX));
               parameters.put("RegionY", Integer.toString(regionY));
               parameters.put("RegionWidth", Integer.toString(regionWidth));
               parameters.put("RegionHeight", Integer.toString(regionHeight));
               // Region joins the four values with spaces, for example "10 20 300 200".
               parameters.put("Region", Integer.toString(regionX) + " " + Integer.toString(regionY) + " " + Integer.toString(regionWidth) + " " + Integer.toString(regionHeight));
            }
            else if(commandLine.size() == 5)
            {
               String x = commandLine.get(1);
               String y = commandLine.get(2);
               String width = commandLine.get(3);
               String height = commandLine.get(4);
              
               if(!isIntString(x) || !isIntString(y) || !isIntString(width) || !isIntString(height))
               {
                  errorLogMessage(scriptFilename, "Please specify X, Y, Width and Height as integer values", lineNo);
                  return false;           
               }
               
               int xValue = string2Int(x);
               int yValue = string2Int(y);
               int widthValue = string2Int(width);
               int heightValue = string2Int(height);
              
               // X and Y are the top-left corner, as in the five-token Capture form.
               Box box = new Box(xValue, yValue, xValue + widthValue, yValue + heightValue); 

               Rectangle size = fullScreenCaptureSize();
               
               box.cutFrame(0, 0, (int)size.getWidth(), (int)size.getHeight());
               
               regionX = box.getX();
               regionY = box.getY();
               regionWidth = box.getWidth();
               regionHeight = box.getHeight();
               
               parameters.put("RegionX", Integer.toString(regionX));
               parameters.put("RegionY", Integer.toString(regionY));
               parameters.put("RegionWidth", Integer.toString(regionWidth));
               parameters.put("RegionHeight", Integer.toString(regionHeight));
               parameters.put("Region", Integer.toString(regionX) + " " + Integer.toString(regionY) + " " + Integer.toString(regionWidth) + " " + Integer.toString(regionHeight));
            }
            else
            {
               errorLogMessage(scriptFilename, "Missing image parameter in Region command. Usage: Region [X] [Y] [Width] [Height]", lineNo);
               return false;              
            }            
         }
         else
         {
            errorLogMessage(scriptFilename, "Unknown command: " + command, lineNo);
            return false; 
         }      
      }
      return true;
   }
}
