/*
 * Runs a line-based script language for driving the desktop. Each line has its {Name} parameters
 * filled in, is split on spaces with double quotes grouping words, and is sent by its first word
 * to mouse, keyboard, clipboard, wait, verify, call, manual-test or text-reading actions. To find
 * a template image, the code takes a screen capture through a Robot, reduces the template to pairs
 * of nearby pixels with strong contrast, and scores candidate positions in rings spiralling out
 * from the last pointer target, split over one thread per processor. Settings, the parameter
 * table, the last pointer target and the Begin/Catch/End recovery state live on the runner and
 * carry from line to line. The Robot and the manual-test dialog with its answer are static and
 * shared by every runner. Each runScript call resets the sensitivities and the doctor list, and
 * the Call commands run other scripts in child runners that stop when their parent stops.
 */
package veldavik;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * Interprets script lines one at a time. Settings changed by commands persist on this runner for
 * later lines, and the Call commands run scripts in child runners.
 * Drives the keyboard through a Robot shared by every instance, and forwards script events to an
 * optional listener in runner.
 */
public class ScriptRunner implements ScriptRunnerInterface, ManualResponseInterface {
    
    /**
     * Match modes for image searches, set by the Mode command. verifyPixels treats every value
     * other than MODE_FAST as tolerant.
     */
    public static final int MODE_FAST = 0; // Speed in mind
    public static final int MODE_TOLERANT = 1; // Allow small imperfections
    public static final int MODE_TEXT = 2; // Allow some imperfections for text matching
    public static final int MODE_AUTO = 3; // Auto adjusting to the situation
    
    /**
     * States of the answer that manualTest polls for. The dialog callbacks set PASSED or FAILED,
     * and NONE means no answer has arrived yet.
     */
    private static final int MANUAL_TEST_RESULT_NONE = 0;
    private static final int MANUAL_TEST_RESULT_PASSED = 1;
    private static final int MANUAL_TEST_RESULT_FAILED = 2;

    /**
     * Start values that every runScript call restores, so a Sensitivity or ReadTextSensitivity
     * command lasts only until the next run of this runner.
     */
    private static final int INITIAL_SENSITIVITY = 95;
    private static final int INITIAL_READ_TEXT_SENSITIVITY = 88;
    /**
     * Threshold on the scaled count that imageCompare returns. Two captures below it are treated
     * as the same screen, both in the stable-screen wait and when search() decides that scrolling
     * has reached its end.
     */
    private static final long MAX_PIXELS_DIFF = 1000;
    /**
     * Upper bound on how many of the sorted contrast pairs getDerivativesToVerify examines per
     * template, which bounds the work done at every candidate position.
     */
    private static final int MAX_DERIVATIVES = 5000;
    /**
     * Once the shared match list holds this many entries, a search edge returns true and the
     * spiral ends. Each thread checks the size only after its own add.
     */
    private static final long MAX_NO_MATCHES = 20;
    
    /**
     * Character sets for ReadText, chosen by the CharSet argument: num, hex, uuid, alphanum,
     * lower, upper or email. Each character is rendered and searched for on its own, so a longer
     * set makes ReadText slower.
     */
    public static final String OCR_CHARS_NUM = "0123456789.,";
    public static final String OCR_CHARS_HEX = "0123456789abcdefABCDEF";
    public static final String OCR_CHARS_UUID = "0123456789abcdefABCDEF-";
    public static final String OCR_CHARS_ALPHANUM = "0123456789abcdefghijklmnopqrstuvwxyzåäöABCDEFGHIJKLMNOPQRSTUVWXYZÅÄÖ";
    public static final String OCR_CHARS_LOWER = "0123456789abcdefghijklmnopqrstuvwxyzåäö";
    public static final String OCR_CHARS_UPPER = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZÅÄÖ";
    public static final String OCR_CHARS_EMAIL = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@_.";
    /**
     * Shared by every runner. Each constructor call replaces it with a new Robot, and a failed
     * creation leaves the previous value in place.
     */
    private static Robot robot = null;
    
    /**
     * Read by verifyPixelsFast and verifyPixelsTolerant to size their error budget. readText swaps
     * in readTextSensitivity while it matches characters.
     */
    private int sensitivity = INITIAL_SENSITIVITY; // 100=the same, lower value=images can differ (%)
    private int readTextSensitivity = INITIAL_READ_TEXT_SENSITIVITY; // Readtext() minimum sensitivity

    
    /**
     * waitAndFindImage gets this many seconds and makes up to four attempts per second, so the
     * default of 30 allows up to 120 attempts.
     */
    private int timeout = 30; // Seconds to wait for the find operation
    /**
     * When set, createScreenCaptureFullRegion keeps capturing until two captures in a row nearly
     * agree, or until stableScreenTimeout milliseconds of delays have passed.
     */
    private boolean waitStableScreen = true; // Wait a while before finding if the screen is changed
    private int stableScreenTimeout = 2000; // Milliseconds to wait for a stable screen
    private int stableScreenDelay = 250; // Milliseconds to sleep between the stable screen checks
    /**
     * Percent of the found image's width and height where the pointer lands, with 50 meaning the
     * centre. moveToImage and the public waitAndMoveToImage set both back to 50 after use, so a
     * RelativePosition command affects the next such move.
     */
    private int moveRelativeX = 50;
    private int moveRelativeY = 50;
    /**
     * Directory for processes launched by Start. It does not affect image paths, which loadImage
     * resolves against the process's current directory.
     */
    private String workingDirectory = null;
    /**
     * Values substituted for {Name} in every line. Set, ReadText, Capture, Region and the moves
     * write into it, and each runScript replaces it with the command-line, settings-string or CSV
     * values.
     */
    private Properties parameters = new Properties();

    private int stepDelay = 0; // Milliseconds delay to do between steps/lines
    private boolean stopIfFailed = true; // Stop script if a line fails
    /**
     * Receives log and status calls. The ScriptRunnerInterface methods below forward to it only
     * when it is not null, and child runners get the same listener.
     */
    private ScriptRunnerInterface runner; // Interface to send messages to
    /**
     * Last pointer target in capture coordinates, which are relative to the Region when one is
     * set. It is the centre of the spiral search, the base for MouseMoveRelative, and the centre
     * for Capture and Region when they are given only Width and Height.
     */
    private int lastX = 0;
    private int lastY = 0;
    
    /**
     * The default MODE_AUTO makes the public findImage try an exact-colour pass first and then a
     * brightness-tolerant pass.
     */
    private int mode = MODE_AUTO;
    /**
     * Checked by the run loops, Wait, the CallWhile loops, waitAndFindImage, manualTest and every
     * search position, so setting it ends a run soon after the current step.
     */
    private boolean stop = false;
    /**
     * When true, findImage fails if more than one match is found. It then collects every match
     * instead of stopping at the first perfect one.
     */
    private boolean unique = false;
    private boolean displayImageAnalysis = false;

    /**
     * Picks which entry of the sorted, de-duplicated match list findImage returns. A value past
     * the end of the list makes the find fail.
     */
    private int indexPosition = 0; // Position in ForEach
    /**
     * Upper bound on the number of loops of CallWhile and CallWhileNot.
     */
    private int iterations = 1000; // Number of iterations

    /**
     * Steps that waitAndFindImage performs between its attempts by calling search(). null turns
     * them off.
     */
    private List<SearchItem> searchItems = null; // Items to be searched for
    private int currentSearchItemIndex = 0;
    private boolean search2d = false;
    /**
     * When true, each candidate position is also checked in reverse: the screen is cut at that
     * position and its contrast pairs are verified against the template. This doubles the perfect
     * score from 10000 to 20000.
     */
    private boolean doubleCheck = true;
    /**
     * Path given to the last loadImage call. Under Doctor, findImage uses it to label a captured
     * variant of that template.
     */
    private String loadedFilename = null;
    /**
     * Screen cuts collected under Doctor where a found image differs from its template file. Each
     * runScript starts a new list.
     */
    private List<ImprovedImage> improvedImages = new ArrayList<>();

    /**
     * Doctor mode: close but not identical matches are recorded in improvedImages.
     */
    private boolean doctor = false;
    
    /**
     * Static, so the same dialog and answer fields are shared by every runner, child runners
     * included.
     */
    private static ManualTestDialog manualTestDialog = null; // The current active dialog (or NULL)
    private static int manualTestResult = MANUAL_TEST_RESULT_NONE; // MANUAL_TEST_RESULT_NONE, PASSED, FAILED
    private static String manualTestResultText = ""; // The result typed with the last answer
    /**
     * When on, Begin records its instruction, so that a failure inside the block can be handed to
     * a person at End.
     */
    private boolean manualRecovery = false;
    /**
     * Set after a failure inside a recording Begin block, or by a Catch reached without any
     * failure. While it is set, processLine skips every line except Catch and End.
     */
    private boolean waitingForRecovery = false;
    private String beginInstruction = null; // Begin/Catch/End clause
    private String beginResultParameter = null;
    
    /**
     * When true, only the commands accepted by isManualCommand run, and all other lines pass
     * without running.
     */
    private boolean manualRun = false;
    
    /**
     * Children created by the Call commands, kept so that setStop reaches them. Each child is
     * removed once its run returns.
     */
    private List<ScriptRunner> childScriptRunners = new ArrayList<>(); // List of child script runners

    /**
     * Milliseconds slept between key press and release, between the keys of a combination and
     * after each typed item. 0 turns the delay off.
     */
    private int writeDelay = 25; // Delay between typed keystrokes
    /**
     * Shared by all search threads of one findImages call. Any thread that sets it makes the
     * others return at their next position.
     */
    private boolean hasPerfectMatch = false; // True when the found image is a perfect match with no differences
    /**
     * When true, findImages starts one search thread per available processor. With a single
     * processor it searches on the calling thread.
     */
    private boolean isMultithread = true;
    
    /**
     * Set from os.name. isOSX picks Cmd instead of Ctrl in pasteClipboard.
     */
    private boolean isWin = true;
    private boolean isOSX = false;

    /**
     * Relative folder name, published as the ImageFolder parameter and used as the folder where
     * Capture saves its files.
     */
    private String imageFolder = "images"; // Points to the image folder

    /**
     * When true, captures span all screen devices; see fullScreenCaptureSize.
     */
    private boolean multiScreen = true; // True=All screens, false = Default screen/First screen
    
    /**
     * When true, mouseMove glides the pointer in nine steps instead of jumping.
     */
    private boolean animateCursor = false; // True=Animate cursor to position
    /**
     * Capture region, with -1 meaning none. When set, createScreenCapture returns only this
     * rectangle and mouseMove adds its corner, so coordinates in scripts and parameters are
     * relative to the region.
     */
    private int regionX = -1;
    private int regionY = -1;
    private int regionWidth = -1;
    private int regionHeight = -1;
    
    /**
     * Top-left of the combined screen bounds from the last fullScreenCaptureSize call. mouseMove
     * adds it to turn capture coordinates into desktop coordinates when a screen lies left of or
     * above the primary one.
     */
    private int startScreenX = 0;
    private int startScreenY = 0;
    
    /**
     * The listener may be null. The ImageFolder parameter set here lasts only until a run replaces
     * the parameter table; runScript then adds it again if the new table lacks it.
     */
    public ScriptRunner(ScriptRunnerInterface runner) {
        this.runner = runner;
        setParameter("ImageFolder", getImageFolder());
        
        // The operating system is read once per runner. isOSX decides between Cmd+V and Ctrl+V
        // when pasting.
        String osName = System.getProperty("os.name");
        isWin = osName.startsWith("Windows");
        isOSX = osName.startsWith("Mac OS X");

        // A Robot cannot be created when the platform denies low-level input or the environment is
        // headless. The failure is only logged, and later robot calls then use whatever Robot an
        // earlier runner left in the shared field.
        try {
            robot = new Robot();
        } catch (Exception e) {
            errorLogMessage("", "Script runner failed: " + e.getMessage(), -1);
        }
    }

    /**
     * Arguments come in one of two forms. If the first one ends in .csv, every CSV row in turn
     * becomes the whole parameter table, and every later argument is run as a script file for that
     * row. Otherwise an optional leading integer sets the iteration count, and each remaining
     * argument is either a script path or, if it contains '=', a settings string such as a=1&b=2
     * that replaces the parameters for the scripts after it. Returns false on a failed line while
     * StopIfFailed is on, on stop, or on an exception.
     */
    public boolean runScript(String[] args) {
        // Only the sensitivities and the doctor list start fresh for each run. Every other setting
        // keeps the value left by earlier runs of this runner.
        sensitivity = INITIAL_SENSITIVITY;
        readTextSensitivity = INITIAL_READ_TEXT_SENSITIVITY;
        improvedImages = new ArrayList<>();

        try {
            if (args.length == 0) {
                errorLogMessage("", "Missing script filename. Usage: VeldaVik [NoIterations] [Parameters] [ParameterFile.csv] ScriptFilePath ScriptFilePath2 ...", -1);
                scriptFailed(null);
                return false;
            }
            int noIterations = 1;
            int firstScriptNo = 0;
            // The CSV test comes before the iteration test, so a CSV run goes once per row and
            // every later argument, even one containing '=', is opened as a script file.
            if(args[0].toLowerCase().endsWith(".csv")) {
                // Get filename with parameters
                executionLogMessage("", "Settings parameter file: " + args[0], -1);
                CSVReader csvReader = new CSVReader(args[0]);
                while(csvReader.hasNext()) {
                    parameters = csvReader.next();
                    // A CSV row may supply ImageFolder itself; the runner's folder is added only
                    // when the row does not.
                    setUnassignedParameter("ImageFolder", getImageFolder());

                    for(int scriptNo = 1; scriptNo<args.length; scriptNo++) {
                        String scriptFilename = args[scriptNo];

                        // Read script from scriptFilename
                        scriptStarted(scriptFilename);
                        FileInputStream fstream = new FileInputStream(scriptFilename);
                        DataInputStream in = new DataInputStream(fstream);
                        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        String strLine;
                        // lineNo counts every physical line, blank and comment lines included, so
                        // log messages point at the right line of the file. Lines are read as
                        // UTF-8 and trimmed before substitution.
                        int lineNo = 1;
                        while ((strLine = br.readLine()) != null)   {
                            strLine = strLine.trim();

                            boolean passed = processLine(strLine, parameters, scriptFilename, lineNo);
                            // A failed line ends the whole run only while StopIfFailed is on;
                            // otherwise execution goes on with the next line.
                            if(!passed && stopIfFailed) {
                                in.close();
                                scriptFailed(scriptFilename);
                                return false;
                            }
                            // stop is checked after each line, so a stop request lets the current
                            // line finish first.
                            if(stop) {
                                in.close();
                                scriptStopped(scriptFilename);
                                return false;
                            }
                            lineNo++;
                        }
                        in.close();
                        scriptCompleted(scriptFilename);
                    }
                }
                return true;
            }
            
            // Get number of iterations
            if(isIntString(args[0])) {
                // Example: the arguments 3 a=1 s.txt run s.txt three times with a=1. isIntString
                // also accepts a bare sign, which parses to 0 and then runs nothing.
                noIterations = string2Int(args[0]);
                executionLogMessage("", "No iterations: " + noIterations, -1);
                firstScriptNo = 1;
            }

            // Parameters are not reset between iterations, so each iteration starts with the table
            // the previous one left, including values written by Set or ReadText.
            for(int iteration = 0; iteration<noIterations; iteration++) {
                if(noIterations>1) {
                    executionLogMessage("", "Iteration: " + (iteration+1), -1);
                }

                for(int scriptNo = firstScriptNo; scriptNo<args.length; scriptNo++) {
                    String scriptFilename = args[scriptNo];
                    
                    // Any argument containing '=' is read as settings, so a script path that
                    // contains '=' cannot be run in this form.
                    if(scriptFilename.indexOf('=') < 0) {
                        scriptStarted(scriptFilename);
                        try {
                            // Read script from scriptFilename
                            FileInputStream fstream = new FileInputStream(scriptFilename);
                            DataInputStream in = new DataInputStream(fstream);
                            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                            String strLine;
                            int lineNo = 1;
                            while ((strLine = br.readLine()) != null)   {
                                strLine = strLine.trim();
                                
                                boolean passed = processLine(strLine, parameters, scriptFilename, lineNo);
                                if(!passed && stopIfFailed) {
                                    in.close();
                                    scriptFailed(scriptFilename);
                                    return false;
                                }
                                if(stop) {
                                    in.close();
                                    scriptStopped(scriptFilename);
                                    return false;
                                }
                                lineNo++;
                            }
                            in.close();
                            scriptCompleted(scriptFilename);
                        } catch (Exception e) {
                            errorLogMessage(scriptFilename, "Script failed: " + e.toString(), 0);
                            scriptFailed(null);
                            return false;
                        }
                    }
                    else {
                        // This is a property setting
                        executionLogMessage("", "Setting parameters: " + scriptFilename, -1);
                        // The new table replaces the old one completely, dropping earlier values,
                        // including those written by Set.
                        parameters = parseSettings(scriptFilename);
                        setUnassignedParameter("ImageFolder", getImageFolder());
                    }
                }
            }
            return true;
         } catch (Exception e) {
            //Catch exception if any
            errorLogMessage("", "Script failed: " + e.toString(), -1);
            scriptFailed(null);
            return false;
        }
    }
    
    /**
     * Runs script text held in memory under the given name. params is either a .csv path, which
     * runs the whole text once per CSV row, or a settings string such as a=1&b=2. null gives an
     * empty table. The text is read again from its bytes for every row.
     */
    public boolean runScript(String scriptFilename, String script, String params) {
        sensitivity = INITIAL_SENSITIVITY;
        readTextSensitivity = INITIAL_READ_TEXT_SENSITIVITY;
        improvedImages = new ArrayList<>();
        
        try {
            if(params != null && params.toLowerCase().endsWith(".csv")) {
                CSVReader csvReader = new CSVReader(params);
                while(csvReader.hasNext()) {
                    parameters = csvReader.next();
                    setUnassignedParameter("ImageFolder", getImageFolder());

                    InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(script.getBytes("UTF-8")), "UTF-8");
                    BufferedReader br = new BufferedReader(inputStreamReader);
                    scriptStarted(scriptFilename);
                    String strLine;
                    int lineNo = 1;
                    while ((strLine = br.readLine()) != null)   {
                        strLine = strLine.trim();

                        boolean passed = processLine(strLine, parameters, scriptFilename, lineNo);
                        if(!passed && stopIfFailed) {
                            inputStreamReader.close();
                            scriptFailed(scriptFilename);
                            return false;
                        }
                        if(stop) {
                            inputStreamReader.close();
                            scriptStopped(scriptFilename);
                            return false;
                        }
                        lineNo++;
                    }
                    inputStreamReader.close();
                    scriptCompleted(scriptFilename);
                }
                return true;
            }
            
            // The old parameters are replaced, so the ImageFolder value set in the constructor has
            // to be added again unless params names it.
            parameters = parseSettings(params);
            setUnassignedParameter("ImageFolder", getImageFolder());

            InputStreamReader inputStreamReader = new InputStreamReader(new ByteArrayInputStream(script.getBytes("UTF-8")), "UTF-8");
            BufferedReader br = new BufferedReader(inputStreamReader);
            scriptStarted(scriptFilename);
            String strLine;
            int lineNo = 1;
            while ((strLine = br.readLine()) != null)   {
                strLine = strLine.trim();

                boolean passed = processLine(strLine, parameters, scriptFilename, lineNo);
                if(!passed && stopIfFailed) {
                    inputStreamReader.close();
                    scriptFailed(scriptFilename);
                    return false;
                }
                if(stop) {
                    inputStreamReader.close();
                    scriptStopped(scriptFilename);
                    return false;
                }
                lineNo++;
            }
            inputStreamReader.close();
            scriptCompleted(scriptFilename);
            return true;
         } catch (Exception e) {
            //Catch exception if any
            errorLogMessage(scriptFilename, "Script failed: " + e.toString(), 0);
            scriptFailed(null);
            return false;
        }
    }
    
    /**
     * Fills in parameters, skips blank and // lines, applies the Begin/Catch/End skipping rule,
     * runs the line and reports its status. Skipped lines return true. An exception thrown by a
     * command is logged with the line number and counts as a failure.
     */
    private boolean processLine(String strLine, Properties parameters, String scriptFilename, int lineNo) {
        try {
            // Replace any parameters
            String strReplacedLine = replaceParameters(strLine, parameters);
            if(strReplacedLine.length() <= 0 || strReplacedLine.startsWith("//")) {
                return true;
            }
            
            // While waiting for recovery, only the END and CATCH commands are handled
            if(waitingForRecovery && !strReplacedLine.trim().equalsIgnoreCase("end") ) {
                // Only a line that is exactly Catch or End, ignoring case, gets through while
                // waiting. End followed by more words would be skipped like any other line.
                if(!strReplacedLine.trim().equalsIgnoreCase("catch") ) {
                    // All other commands are skipped (waiting for recovery)
                    return true;
                }
            }
            
            boolean passed = processNonBlankLine(strReplacedLine, parameters, scriptFilename, lineNo);
            // Inside a recording Begin block, a failure is neither reported as failed nor allowed
            // to stop the script. It switches to skipping until Catch or End, which decide how to
            // recover.
            if(!passed && beginInstruction != null) {
                // We are in a Begin/Catch/End/ state, so wait for a possible CATCH or END command
                waitingForRecovery = true;
                return true;
            }
            // Only lines that actually ran reach stepExecutionStatus. Skipped lines and failures
            // absorbed by a Begin block do not.
            runner.stepExecutionStatus(scriptFilename, strReplacedLine, lineNo, passed);
            return passed;
        } catch (Exception e) {
            errorLogMessage(scriptFilename, "Script failed: " + e.toString(), lineNo);
            return false;
        }
    }

   // Executes a single script line; returns false if the command failed.
   private boolean processNonBlankLine(String strLine, Properties parameters, String scriptFilename, int lineNo)
   {    
      // StepDelay sleeps before every line that gets this far, including setting commands and
      // lines that a manual run then skips.
      if(stepDelay > 0)
         try { Thread.sleep(stepDelay); } catch (InterruptedException e) {}
      
      executionLogMessage(scriptFilename, strLine, lineNo);
     
      // Splits on spaces, with double quotes grouping words and left out of the tokens, empty
      // items dropped and backslash escapes on. Example: Write "a b" c gives Write, a b and c.
      List<String> commandLine = splitString(strLine, ' ', '"', '"', false, false, true);
  
      if(commandLine.size() > 0)
      {
         String command = commandLine.get(0);
     
         // In a manual run, every command except the manual-test, Begin/Catch/End and Display
         // commands passes without running, so a script can be walked through by hand.
         if(manualRun)
         {
            if(!isManualCommand(command))
               return true;
         }

         // Commands match by name, ignoring case. Each branch checks its arguments, logs an error
         // and returns false on bad input, and otherwise falls through to the final return true.
         if("mousemove".equalsIgnoreCase(command))
         {
            // Forms by token count: one image, moved to using RelativePosition; an X and a Y that
            // are each a number or an image; or an image followed by an X and a Y offset.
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
               
               // moveToImage applies RelativePosition and then resets it to 50. It also updates
               // lastX, lastY and the CurrentX and CurrentY parameters.
               BufferedImage capture = createScreenCapture();
            
               if(!moveToImage(capture, imageToFind))
               { 
                  errorLogMessage(scriptFilename, "Image not found", lineNo);
                  return false;
               }
            }
            else if(commandLine.size() == 3)
            {
               // Each coordinate is either an absolute number or an image whose found position
               // supplies it. Both lookups share one capture, taken only when an image is needed.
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
				   
                  // The capture is made only when first needed and reused for the Y image, so both
                  // images are searched on the same screen.
                  if(capture == null)
                     capture = createScreenCapture();
				
                  // findImage returns the top-left corner of the match. The spiral is centred on
                  // the previous lastX and lastY, because these change only after both coordinates
                  // are known.
                  Point pointX = findImage(capture, imageXToFind);
                  if(pointX == null)
                  { 
                     errorLogMessage(scriptFilename, "Image not found", lineNo);
                     return false;
                  }
				
                  // Example: an image found at x 100 and 40 wide, with RelativePosition 50, gives
                  // nextX 100 + 20 = 120. Unlike the one-image form, this form does not reset
                  // RelativePosition.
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
               // Form MouseMove Image X Y. A signed value such as +5 or -5 is a pixel offset from
               // the image centre; an unsigned value is a percent of the image size measured from
               // its top-left.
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

               // Example: an image at 200, 100 sized 40 by 20, with X +5 and Y 25, gives lastX 200
               // + 20 + 5 = 225 and lastY 100 + 5 = 105.
               if(isRelativeIntString(xs))
               {
                  int rel = string2Int(xs);
                  lastX = (int)point.getX() + imageToFind.getWidth()/2 + rel;
               }
               else
               {   
                  // A value that is not a number parses to 0, which passes the range check and
                  // means the top or left edge.
                  int moveRelativeXTemp = string2Int(xs);
                  if(moveRelativeXTemp < 0 || moveRelativeXTemp > 100)
                  {
                     errorLogMessage(scriptFilename, "Please specify a RelativePosition between 0 and 100", lineNo);
                     return false;
                  }

                  double relativePosX = imageToFind.getWidth() * ((double)moveRelativeXTemp/100.0);
                  lastX = (int)point.getX() + (int)relativePosX;
               }
               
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
            // Renders Text in the given font, size and style and moves to it without waiting.
            // Style must be plain, bold, italic or bolditalic, or imageFromText returns null.
            if(commandLine.size() < 5)
            {
               errorLogMessage(scriptFilename, "Missing image parameter in MouseMoveText command. Usage: MouseMoveText Font Size Style Text", lineNo);
               return false;              
            }

            String fontStr = commandLine.get(1);
            
            String sizeStr = commandLine.get(2);
            String styleStr = commandLine.get(3);
            
            // Only the fifth token is used, so text containing spaces must be quoted.
            String text = commandLine.get(4);
            
            if(!isIntString(sizeStr))
            {
               errorLogMessage(scriptFilename, "Please specify Size as an integer value", lineNo);
               return false;           
            }
            
            // The last two flags are wait and moveTo.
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
            // ReadText needs eight arguments after the command. The area is given relative to the
            // top-left of the found anchor image, and the result goes into the ReadText parameter
            // for later lines.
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
            // readText returns null after logging any failure. That fails the line and leaves the
            // previous ReadText value in place.
            String readText = readText(filename, fontStr, fontSize, styleStr, deltaX, deltaY, width, height, scriptFilename, lineNo, false, charSet);
            
            if(readText == null)
               return false;
            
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
            // Same as ReadText, except that the anchor image is waited for up to Timeout seconds.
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

            // The offsets are added to the last target, not to the real pointer position. Unlike
            // the other moves, this one leaves CurrentX and CurrentY unchanged.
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

            String filename = commandLine.get(1);

            // A number waits that many milliseconds; anything else is taken as an image to wait
            // for.
            if(isIntString(filename))
            {
               int noMilliseconds = string2Int(filename);         
               if(noMilliseconds < 0 || noMilliseconds > 1000000)
               {
                  errorLogMessage(scriptFilename, "Please specify a Wait between 0 and 1000000 milliseconds", lineNo);
                  return false;
               }
               // Example: 2500 waits 1000, 1000 and then 500 ms, checking stop before each step,
               // so a stop request ends the wait within about a second.
               if(noMilliseconds > 0)
               {
                  // Wait in one second steps so that a stop request is noticed
                  int remaining = noMilliseconds;
                  while(!stop)
                  {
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
  
               // waitImage retries with fresh captures until Timeout runs out; only its first
               // attempt uses this capture.
               BufferedImage capture = createScreenCapture();    
               if(!waitImage(timeout, capture, imageToFind))
               {
                  errorLogMessage(scriptFilename, "Wait failed, image not found", lineNo);
                  return false;              
               }
            }
         }
         else if("waittext".equalsIgnoreCase(command))
         {
            // WaitText waits for the rendered text but does not move the pointer.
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
            // The forms by token count mirror MouseMove, but every image lookup waits up to
            // Timeout seconds.
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in WaitMouseMove command. Usage: WaitMouseMove ImagePath [PercentX] [PercentY]", lineNo);
               return false;              
            }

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

                  // Each coordinate image gets a full Timeout of its own, so with two images the
                  // command can wait up to twice Timeout.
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

               // Here the offsets are measured from the image's top-left and are added to its
               // found position by waitAndMoveToImage. A signed value counts from the centre, an
               // unsigned one is a percent.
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
                  // Example: width 40 with X 75 gives an offset of 30 pixels, and X -5 gives 40/2
                  // - 5 = 15.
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
               // One image, or five or more tokens of which only the image is used.
               // RelativePosition is applied and reset to 50 before the wait starts.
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
            // BUTTON1 is the left button, BUTTON2 the middle and BUTTON3 the right. The Press and
            // Release commands below split a click in two, so that a drag can be scripted between
            // them.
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
            
            String stepsStr = commandLine.get(1);

            if(!isIntString(stepsStr))
            {
               errorLogMessage(scriptFilename, "Please specify a value between -100 and 100", lineNo);
               return false;     
            }

            int steps = string2Int(stepsStr);
            if(steps < -100 || steps > 100)
            {
               errorLogMessage(scriptFilename, "Please specify a value between -100 and 100", lineNo);
               return false;     
            }
            // As Robot.mouseWheel defines, positive steps scroll down, toward the user, and
            // negative ones scroll up.
            robot.mouseWheel(steps);     
         }
         else if("write".equalsIgnoreCase(command))
         {
            // Write types what it can key by key and pastes the rest, and takes [KEY] tokens for
            // special keys. Type uses its own key map and control codes; see write and type.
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
            // Copy only fills the clipboard; Paste also sends the paste shortcut.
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
            // Verify Image X Y checks one position, with the image centred on X, Y. Verify Image
            // searches the whole capture.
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

               // Example: a 40 by 20 image with X 100 and Y 50 is checked with its top-left at 80,
               // 40. Coordinates are in capture space, so they are relative to the Region when one
               // is set.
               int targetX = string2Int(xc) - imageToFind.getWidth()/2;
               int targetY = string2Int(yc) - imageToFind.getHeight()/2;

               // verify gives 0 for no match and otherwise the score divided by 100, so an exact
               // match reads as 100%.
               double percentMatch = verify(capture, imageToFind, targetX, targetY);         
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
               String filename = commandLine.get(1);

               BufferedImage imageToFind = loadImage(filename);
               if(imageToFind == null)
               {
                  errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
                  return false; 
               }
			
               BufferedImage capture = createScreenCapture();
            
               // A plain search: the position is logged, but lastX and lastY stay as they were.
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
          
            // The first attempt uses this capture, and later attempts take new captures until
            // Timeout runs out.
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
         
            // VerifyNot passes only if one immediate search, without waiting, finds nothing. With
            // UniquePosition on, several matches also count as not found, because findImage then
            // returns null.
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

            // The value lasts until it is changed, or until the next runScript call resets it to
            // 95.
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
            
            // Read by every waiting command, including WaitReadText and the waiting text commands.
            int timeoutSeconds = string2Int(timeoutStr);
            if(timeoutSeconds < 1 || timeoutSeconds > 600)
            {
               errorLogMessage(scriptFilename, "Please specify a Timeout between 1 and 600", lineNo);
               return false;     
            }
            timeout = timeoutSeconds;
         }
         else if("iterations".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Iterations command. Usage: Iterations No", lineNo);
               return false;              
            }

            String iterationsStr = commandLine.get(1);
            
            if(!isIntString(iterationsStr))
            {
               errorLogMessage(scriptFilename, "Please specify a value between 1 and 1000000", lineNo);
               return false;     
            }
            
            // Limits only the CallWhile and CallWhileNot loops.
            int noIterations = string2Int(iterationsStr);
            if(noIterations < 1 || noIterations > 1000000)
            {
               errorLogMessage(scriptFilename, "Please specify a value between 1 and 1000000", lineNo);
               return false;     
            }
            iterations = noIterations;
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
            
            // Neither value is checked to be a number. Text parses to 0, which passes the range
            // check.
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
            // Both values are set together, and the next image move that applies them resets them
            // to 50.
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
            
            // Takes effect from the next line, because processNonBlankLine sleeps before each line
            // it runs.
            int delayMilliseconds = string2Int(milliseconds);
            if(delayMilliseconds < 0 || delayMilliseconds > 1000000)
            {
               errorLogMessage(scriptFilename, "Please specify a StepDelay between 0 and 1000000", lineNo);
               return false;     
            }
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
            
            // Applied between key press and release, between the keys of a combination, and after
            // each typed character or item.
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
            
            // Milliseconds slept between the captures that test for a stable screen.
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

            // The value is in milliseconds: createScreenCaptureFullRegion adds up the
            // StableScreenDelay sleeps and stops once the total reaches this value.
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
            // Stored without checking. start uses it only when it is not blank.
            workingDirectory = commandLine.get(1);
         }
         else if("set".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 3)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Set command. Usage: Set Parameter Value", lineNo);
               return false;              
            }

            // Later lines see the value through {Parameter}. A quoted value may contain spaces.
            String parameter = commandLine.get(1);
            String value = commandLine.get(2);
            
            parameters.put(parameter, value);
         }
         else if("start".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing image parameter in Start command. Usage: Start ApplicationPath", lineNo);
               return false;              
            }

            // The token is used whole as the program path. ProcessBuilder does not split it, so
            // program arguments cannot be passed this way.
            String commandString = commandLine.get(1);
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
            // The line passes whatever startFile returns. A missing file makes Desktop.open throw
            // IllegalArgumentException, which escapes startFile and fails the line through
            // processLine's catch.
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
            // The line passes whatever startWeb returns, because startWeb catches every exception
            // itself.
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

            // Yes and No match ignoring case. Any other value fails the line and keeps the old
            // setting, in this command and in the other Yes/No commands below.
            String param = commandLine.get(1);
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
            // MODE_AUTO is the default.
            if(param.equalsIgnoreCase("fast"))
            {
               // Mode affects later image searches, except text searches, which switch to
               // MODE_TOLERANT while they run.
               mode = MODE_FAST;
            }
            else if(param.equalsIgnoreCase("tolerant"))
            {
               mode = MODE_TOLERANT;
            }
            else if(param.equalsIgnoreCase("text"))
            {
               mode = MODE_TEXT;
            }
            else if(param.equalsIgnoreCase("auto"))
            {
               mode = MODE_AUTO;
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

            // Everything after Call is passed as a command line to a fresh child runner, in the
            // form [Iterations] [a=1&b=2] Script... The child starts with default settings and
            // only its own parameters. Parent values reach it only as {Name} text, which was
            // substituted into this line before it was split.
            String params[] = new String[commandLine.size() - 1];
            for(int i = 1; i < commandLine.size(); i++)
            {
               params[i - 1] = commandLine.get(i);
            }

            // The child is registered before it runs, so setStop on this runner reaches it while
            // it runs.
            ScriptRunner sr = createChildScriptRunner();
            // The child returns false on a failed line under its own StopIfFailed, which is on by
            // default, and also on stop or on an exception. Any of these fails this line.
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

            // CallIf searches once, without waiting, and runs the script only if the image is
            // there. An absent image lets the line pass.
            String filename = commandLine.get(1);

            BufferedImage imageToFind = loadImage(filename);             
            if(imageToFind == null)
            {
               errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
               return false; 
            }
			
            BufferedImage capture = createScreenCapture();
         
            Point point = findImage(capture, imageToFind);
            if(point != null)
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
			// Each pass takes a new capture and runs the script again while the image is still
			// found, at most Iterations times. The line still passes when that limit is reached.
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
			// The reverse of CallWhile: the script runs again while the image is absent, at most
			// Iterations times, and the loop ends as soon as the image appears.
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
            // An index into the sorted match list, so 1 picks the second match; see findImage.
            if(no < 0 || no > 1000)
            {
               errorLogMessage(scriptFilename, "Please specify an IndexPosition between 0 and 1000", lineNo);
               return false;
            }
            indexPosition = no;
         }
         else if("search".equalsIgnoreCase(command))
         {
            // With no arguments the search list is cleared. Otherwise each argument is a scroll
            // step count between -100 and 100, or an image to click, and waitAndFindImage runs one
            // step of this list between its attempts.
            if(commandLine.size() < 2)
            {
               // reset search
               searchItems = null;
               currentSearchItemIndex = 0;
               search2d = false;
            }
            else
            {
               // Every Search or Search2d replaces the list and starts again at its first item.
               // The images are loaded here once, not at each use.
               search2d = false;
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
               // In a 2D search each odd-indexed item is used once per round, and each
               // even-indexed item is used until it stops having an effect; see search.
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
            
            // Tokens ending in = name the parameter that receives the typed answer. Image paths
            // become HTML img tags, and other tokens are joined with no separator. Example:
            // ManualTest "Check the logo" logo.png Answer= shows Check the logo<img
            // src='logo.png'/> and stores the reply in Answer.
            for(int i = 1; i < commandLine.size(); i++)
            {
               String param = commandLine.get(i);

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
            // Items start at the fourth token, after the Width and Height passed to DisplayDialog.
            // The line passes once showDialog returns.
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
            
            return true;
         }
         else if("begin".equalsIgnoreCase(command))
         {
            if(commandLine.size() < 2)
            {
               errorLogMessage(scriptFilename, "Missing parameter in Begin command. Usage: Begin Instruction [Instruction|ImagePath|ResultParameter=]", lineNo);
               return false;              
            }

            // Without ManualRecovery or a manual run, Begin records nothing, so a failure inside
            // the block is handled like any other failure.
            if(manualRecovery || manualRun)
            {
               beginResultParameter = null;
               StringBuffer instruction = new StringBuffer();
               
               for(int i = 1; i < commandLine.size(); i++)
               {
                  String param = commandLine.get(i);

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
            // Reached while skipping after a failure in a recording Begin block: skipping stops
            // and the recovery lines after Catch run. Otherwise nothing failed, or nothing was
            // recorded, so the recovery lines are skipped up to End and the block is closed.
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
            // A failure in a recording block that has no Catch ends here. The recorded instruction
            // is shown to a person, and the line passes or fails by their answer. In a manual run,
            // the instruction is shown at the End of every block without a Catch.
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
            // Every End clears the whole block state, so blocks do not nest.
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
            // Forms by token count: no arguments, Width and Height around the last target, or X Y
            // Width Height.
            if(commandLine.size() == 1)
            {
               BufferedImage capture = createFullScreenCapture();
            
               // Saved as a PNG named by the current time in milliseconds. The folder comes from
               // the field, not the ImageFolder parameter, and the path is published as
               // CapturedImage. This capture covers all screens and ignores the Region and the
               // stable-screen wait.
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
               
               // A Width by Height box centred on lastX, lastY, passed through cutFrame with the
               // capture bounds before the cut. Example: lastX 500, lastY 300 and 200 by 100 give
               // corners 400, 250 and 600, 350.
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
               
               // Box takes two corners, so X, Y, Width, Height become X, Y to X + Width, Y +
               // Height.
               Box box = new Box(xValue, yValue, xValue + widthValue, yValue + heightValue); 
               box.cutFrame(0, 0, capture.getWidth(), capture.getHeight());
               BufferedImage imageCut = getSubimage(capture, box.getX(), box.getY(), box.getWidth(), box.getHeight());
               
               String filepath = getImageFolder() + "/" + System.currentTimeMillis() + ".png";           
               savePngImage(imageCut, filepath);
               
               parameters.put("CapturedImage", filepath);
            }
            else
            {
               errorLogMessage(scriptFilename, "Missing image parameter in Capture command. Usage: Capture [X] [Y] [Width] [Height]", lineNo);
               return false;              
            }
         }
         else if("region".equalsIgnoreCase(command))
         {
            if(commandLine.size() == 1)
            {
               // -1 in all four values turns the region off. The parameters are still published,
               // so {Region} reads -1 -1 -1 -1.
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
               
               // Centred on lastX, lastY and limited through cutFrame to the full-screen size.
               // Later captures are cut to this box, and pointer moves are offset by its corner.
               Box box = new Box(lastX - widthValue/2, lastY - heightValue/2, lastX + widthValue/2, lastY + heightValue/2); 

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

    /**
     * Searches the capture for the template with the current settings. Returns the top-left corner
     * of the chosen match in capture coordinates, or null.
     */
    public Point findImage(BufferedImage capture, BufferedImage imageToFind) {
        // MODE_AUTO runs MODE_FAST and then MODE_TOLERANT. The derivatives are computed once and
        // reused by both passes.
        if (mode == MODE_AUTO) {
            // try the fast mode first, then fall back to the tolerant mode
            List<Derivative> derivatives = getDerivativesToVerify(imageToFind);
            Point p = findImage(capture, imageToFind, derivatives, MODE_FAST, unique, indexPosition);
            if (p == null) {
                p = findImage(capture, imageToFind, derivatives, MODE_TOLERANT, unique, indexPosition);
            }
            return p;
        } else {
            List<Derivative> derivatives = getDerivativesToVerify(imageToFind);
            return findImage(capture, imageToFind, derivatives, mode, unique, indexPosition);
        }
    }

    /**
     * Collects the matches, applies UniquePosition and IndexPosition, and under Doctor records the
     * matched screen area when it differs from the template.
     */
    private Point findImage(BufferedImage capture, BufferedImage imageToFind, 
            List<Derivative> derivatives, int mode, boolean unique, int index) {
        // Stopping at the first perfect match is allowed only when the caller wants the first
        // match and no uniqueness check, because both of those need the other matches too.
        boolean stopOnPerfectMatch = unique == false && index == 0;
        List<Match> matches = findImages(capture, derivatives, imageToFind, mode, 0, 0, 
                capture.getWidth(), capture.getHeight(), stopOnPerfectMatch, doubleCheck, lastX, lastY);
        // Unique fails on more than one distinct position, so a template visible twice on screen
        // is reported as not found.
        if (unique == true && matches.size() > 1) {
            return null;
        }
        if (index >= matches.size()) {
            return null;
        }
        Match match = matches.get(index);
        // imageCompare with step 1 counts every differing pixel. Any difference at all adds the
        // screen cut, labelled with the last loaded file name, to improvedImages.
        if (doctor == true && loadedFilename != null) {
            BufferedImage image = capture.getSubimage(match.getX(), match.getY(), match.getWidth(), match.getHeight());
            long diff = imageCompare(imageToFind, image, 1);
            if (diff != 0) {
                ImprovedImage improvedImage = new ImprovedImage(image, loadedFilename);
                improvedImages.add(improvedImage);
            }
        }
        return new Point(match.getX(), match.getY());
    }
    
    /**
     * Returns every collected match without stopping at a perfect one. The mode is passed on as it
     * is, and verifyPixels treats MODE_AUTO as tolerant.
     */
    public List<Point> findImages(BufferedImage capture, BufferedImage imageToFind) {
        List<Point> points = new ArrayList<Point>();
        List<Derivative> derivatives = getDerivativesToVerify(imageToFind);
        List<Match> matches = findImages(capture, derivatives, imageToFind, mode, 0, 0, 
                capture.getWidth(), capture.getHeight(), false, doubleCheck, lastX, lastY);
        for (Match match : matches) {
            points.add(new Point(match.getX(), match.getY()));
        }
        return points;
    }

    /**
     * Overload that works out the contrast pairs first.
     */
    private List<Match> findImages(BufferedImage capture, BufferedImage imageToFind, int mode, 
            int startX, int startY, int width, int height, boolean stopOnPerfectMatch, boolean doubleCheck, 
            int centerX, int centerY) {
        List<Derivative> derivatives = getDerivativesToVerify(imageToFind);
        return findImages(capture, derivatives, imageToFind, mode, startX, startY, width, height, 
                stopOnPerfectMatch, doubleCheck, centerX, centerY);
    }

    /**
     * Runs the spiral search over the capture, either split across threads or on this thread, then
     * sorts and de-duplicates the matches. startX, startY, width and height bound the area of
     * top-left positions, and centerX, centerY is the centre of the spiral.
     */
    private List<Match> findImages(BufferedImage capture, List<Derivative> derivatives, 
            BufferedImage imageToFind, int mode, int startX, int startY, int width, int height, 
            boolean stopOnPerfectMatch, boolean doubleCheck, int centerX, int centerY) {
        // shared by the search threads, so it must be synchronized
        List<Match> foundImages = Collections.synchronizedList(new ArrayList<Match>());

        // Debug output: the chosen pairs drawn as an image and written to imageAnalysis.png in the
        // current directory.
        if (displayImageAnalysis == true) {
            BufferedImage pixelImage = createImageFromPixels(derivatives, 
                    imageToFind.getWidth(), imageToFind.getHeight());
            savePngImage(pixelImage, "imageAnalysis.png");
        }
        
        int processors = 1;
        if (isMultithread) {
            processors = Runtime.getRuntime().availableProcessors();
        }

        // Each thread takes every processors-th ring of the spiral. With four threads, thread 1
        // checks rings 1, 5, 9 and so on, so every thread starts near the centre.
        if (processors != 1) {
            Thread[] runners = new Thread[processors];
            // Reset before the threads start; a true left over from an earlier search would make
            // them all return at once.
            hasPerfectMatch = false;
            for (int i = 0; i < runners.length; i++) {
                runners[i] = new FindMatchesThread(capture, derivatives, imageToFind, mode, startX, startY,
                        width, height, stopOnPerfectMatch, doubleCheck, i, runners.length, foundImages, centerX, centerY);
                runners[i].start();
            }
            try {
                // join waits for every thread. If the wait is interrupted, the list is used as it
                // stands.
                for (int i = 0; i < runners.length; i++) {
                    runners[i].join();
                }
            } catch (InterruptedException ex) {
            }
        } else {
            hasPerfectMatch = false;
            findMatchesSpiral(capture, derivatives, imageToFind, mode, startX, startY,
                    width, height, stopOnPerfectMatch, doubleCheck, 0, 1, foundImages, centerX, centerY);
        }

        // Sorted by Match's own ordering, which decides what IndexPosition selects.
        Collections.sort(foundImages);
        // The spiral visits the centre and the corners of each ring more than once, so a place may
        // be listed more than once; after sorting its copies stand together.
        for (int i = foundImages.size() - 1; i > 0; i--) {
            if (foundImages.get(i).getX() == foundImages.get(i - 1).getX() && foundImages.get(i).getY() == foundImages.get(i - 1).getY()) {
                foundImages.remove(i);
            }
        }

        // Debug output: the capture with each match outlined, written to screenAnalysis.png.
        if (displayImageAnalysis == true) {
            BufferedImage pixelImage = addFoundImageInfo(capture, foundImages, imageToFind.getWidth(), imageToFind.getHeight());
            savePngImage(pixelImage, "screenAnalysis.png");
        }

        return foundImages;
    }

    /**
     * Carries one thread's share of the spiral: it starts at ring firstDelta, steps by
     * increaseDelta and adds to the shared synchronized list.
     */
    private class FindMatchesThread extends Thread {

        private BufferedImage capture;
        private List<Derivative> derivatives;
        private BufferedImage imageToFind;
        private int mode;
        private int startX;
        private int startY;
        private int width;
        private int height;
        private boolean stopOnPerfectMatch;
        private boolean doubleCheck;
        private int firstDelta;
        private int increaseDelta;
        private List<Match> images;
        private int centerX;
        private int centerY;

        public FindMatchesThread(BufferedImage capture, List<Derivative> derivatives,
                BufferedImage imageToFind, int mode, int startX, int startY, int width,
                int height, boolean stopOnPerfectMatch, boolean doubleCheck, int firstDelta, int increaseDelta, List<Match> images, int centerX, int centerY) {
            this.capture = capture;
            this.derivatives = derivatives;
            this.imageToFind = imageToFind;
            this.mode = mode;
            this.startX = startX;
            this.startY = startY;
            this.width = width;
            this.height = height;
            this.stopOnPerfectMatch = stopOnPerfectMatch;
            this.doubleCheck = doubleCheck;
            this.firstDelta = firstDelta;
            this.increaseDelta = increaseDelta;
            this.images = images;
            this.centerX = centerX;
            this.centerY = centerY;
        }

        public void run() {
            findMatchesSpiral(capture, derivatives, imageToFind, mode, startX, startY,
                    width, height, stopOnPerfectMatch, doubleCheck, firstDelta, increaseDelta, images, centerX, centerY);
        }
    }

    /**
     * Scans the rows firstY, firstY + increaseY and so on, each from left to right, with the same
     * scoring rules as findMatchesLine. Returns early on a perfect match, on reaching
     * MAX_NO_MATCHES, or when stop or hasPerfectMatch is set.
     */
    private void findMatches(BufferedImage capture, List<Derivative> derivatives, 
            BufferedImage imageToFind, int mode, int startX, int startY, int width, int height, 
            boolean stopOnPerfectMatch, boolean doubleCheck, int firstY, int increaseY, List<Match> images) {
        long bestMatch = 0;

        // A perfect score is 10000 from one check, or 20000 when the reverse check adds its own
        // 10000.
        long perfectMatch = 10000;
        if (doubleCheck) {
            perfectMatch = 20000;
        }
        try {
            // Positions are limited both by the search area and by the capture, and the smaller
            // limit applies.
            int limitX = capture.getWidth() - imageToFind.getWidth() + 1;
            int limitY = capture.getHeight() - imageToFind.getHeight() + 1;
            int endX = startX + width - imageToFind.getWidth() + 1;
            int endY = startY + height - imageToFind.getHeight() + 1;

            for (int y = firstY; y <= endY && y <= limitY; y += increaseY) {
                for (int x = startX; x <= endX && x <= limitX; x++) {
                    if (stop || hasPerfectMatch) {
                        return;
                    }
                    long match = verifyPixels(x, y, derivatives, capture, mode);
                    if (match > 0) {
                        // The reverse check cuts the screen at the candidate, takes that cut's own
                        // contrast pairs and tests them on the template. A screen area that merely
                        // contains the template's pairs, such as a busier image, is rejected.
                        if (doubleCheck) {
                            BufferedImage imageCut = capture.getSubimage(x, y, imageToFind.getWidth(), imageToFind.getHeight());
                            List<Derivative> imageCutDerivatives = getDerivativesToVerify(imageCut);
                            long imageCutMatch = verifyPixels(0, 0, imageCutDerivatives, imageToFind, mode);
                            if (imageCutMatch == 0) {
                                match = 0;
                            } else {
                                match += imageCutMatch;
                            }
                        }
                        // Only scores that reach the best seen so far in this call are added. Once
                        // a good match is found weaker ones are left out, but weaker ones added
                        // earlier stay in the list.
                        if (match > 0) {
                            if (stopOnPerfectMatch && match == perfectMatch) {
                                images.add(new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match));
                                hasPerfectMatch = true;
                                return;
                            } else if (match > bestMatch) {
                                images.add(new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match));
                                bestMatch = match;
                                if (images.size() >= MAX_NO_MATCHES) {
                                    return;
                                }
                            } else if (match == bestMatch) {
                                images.add(new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match));
                                if (images.size() >= MAX_NO_MATCHES) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Visits square rings of growing half-size delta around centerX, centerY, each as four edges:
     * top and bottom from left to right, right and left from top to bottom. The positions are
     * template top-left corners. Example: centre 500, 300 with delta 2 covers rows 298 and 302
     * from x 498 to 502, and columns 498 and 502 from y 298 to 302.
     */
    private void findMatchesSpiral(BufferedImage capture, List<Derivative> derivatives, 
            BufferedImage imageToFind, int mode, int startX, int startY, int width, int height, 
            boolean stopOnPerfectMatch, boolean doubleCheck, int firstDelta, int increaseDelta, List<Match> images, int centerX, int centerY) {
        long bestMatch = 0;

        long perfectMatch = 10000;
        if (doubleCheck) {
            perfectMatch = 20000;
        }
        // maxDelta is the largest distance from the centre to a capture edge, so the rings cover
        // the whole capture. Example: a 1920 by 1080 capture with centre 500, 300 gives max(500,
        // 1420, 300, 780) = 1420.
        int maxDelta = Math.max(
                Math.max(centerX, Math.abs(capture.getWidth() - centerX)), 
                Math.max(centerY, Math.abs(capture.getHeight() - centerY)));
        // Rings are taken as firstDelta, firstDelta + increaseDelta and so on, so each thread
        // covers its own share and a single thread covers every ring.
        for (int delta = firstDelta; delta < maxDelta; delta += increaseDelta) {
            // True means a perfect match was found or MAX_NO_MATCHES matches were collected, and
            // either ends the whole spiral.
            if (findMatchesLine(capture, derivatives, imageToFind, mode, startX, startY,
                    width, height, stopOnPerfectMatch, doubleCheck, centerX - delta, centerY - delta, centerX + delta, centerY - delta, 1, 0, 
                    bestMatch, perfectMatch, images) == true) {
                return;
            }
            if (findMatchesLine(capture, derivatives, imageToFind, mode, startX, startY,
                    width, height, stopOnPerfectMatch, doubleCheck, centerX + delta, centerY - delta, centerX + delta, centerY + delta, 0, 1, 
                    bestMatch, perfectMatch, images) == true) {
                return;
            }
            if (findMatchesLine(capture, derivatives, imageToFind, mode, startX, startY,
                    width, height, stopOnPerfectMatch, doubleCheck, centerX - delta, centerY + delta, centerX + delta, centerY + delta, 1, 0, 
                    bestMatch, perfectMatch, images) == true) {
                return;
            }
            if (findMatchesLine(capture, derivatives, imageToFind, mode, startX, startY,
                    width, height, stopOnPerfectMatch, doubleCheck, centerX - delta, centerY - delta, centerX + delta, centerY + delta, 0, 1, 
                    bestMatch, perfectMatch, images) == true) {
                return;
            }
        }
    }
    
    /**
     * Checks the positions along one straight edge from firstX, firstY to lastX, lastY, stepping
     * by increaseX or increaseY, one of which is 0. Returns true only when the whole spiral should
     * end: a perfect match under stopOnPerfectMatch, or the shared list reaching MAX_NO_MATCHES.
     */
    private boolean findMatchesLine(BufferedImage capture, List<Derivative> derivatives, 
            BufferedImage imageToFind, int mode, int startX, int startY, int width, int height, 
            boolean stopOnPerfectMatch, boolean doubleCheck, int firstX, int firstY, int lastX, int lastY, int increaseX, int increaseY, 
            long bestMatch, long perfectMatch, List<Match> images) {
        try {
            int limitX = capture.getWidth() - imageToFind.getWidth() + 1;
            int limitY = capture.getHeight() - imageToFind.getHeight() + 1;
            int endX = startX + width - imageToFind.getWidth() + 1;
            int endY = startY + height - imageToFind.getHeight() + 1;

            // For an edge that starts above the area, a horizontal edge lies wholly outside and is
            // skipped, while a vertical edge is clipped to start at the area's top. The same holds
            // for x left of the area.
            if (firstY < startY) {
                if (increaseY == 0) {
                    return false;
                }
                firstY = startY; //increaseY != 0, so we must continue with next line
            }
            if (firstX < startX) {
                if (increaseX == 0) {
                    return false;
                }
                firstX = startX; //increaseX != 0, so we must continue with next dot
            }
            // With increaseX 0 the inner loop visits one x and breaks, which makes a vertical
            // edge. With increaseY 0 the outer loop ends after its first row, which makes a
            // horizontal edge.
            for (int y = firstY; y <= lastY && y <= endY && y <= limitY; y += increaseY) {
                for (int x = firstX; x <= lastX && x <= endX && x <= limitX; x += increaseX) {
                    if (stop || hasPerfectMatch) {
                        return false;
                    }
                    long match = verifyPixels(x, y, derivatives, capture, mode);
                    if (match > 0) {
                        if (doubleCheck) {
                            BufferedImage imageCut = capture.getSubimage(x, y, imageToFind.getWidth(), imageToFind.getHeight());
                            List<Derivative> imageCutDerivatives = getDerivativesToVerify(imageCut);
                            long imageCutMatch = verifyPixels(0, 0, imageCutDerivatives, imageToFind, mode);
                            if (imageCutMatch == 0) {
                                match = 0;
                            } else {
                                match += imageCutMatch;
                            }
                        }
                        if (match > 0) {
                            // A perfect score only ends the search when stopOnPerfectMatch is set.
                            // Otherwise only positions at least as good as the best seen on this
                            // line are kept. The cap of MAX_NO_MATCHES counts the shared list, so it includes
                            // matches from every worker.
                            if (stopOnPerfectMatch && match == perfectMatch) {
                                images.add(new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match));
                                hasPerfectMatch = true; //perfect match found
                                return true;
                            } else if (match > bestMatch) {
                                images.add(new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match));
                                bestMatch = match;
                                if (images.size() >= MAX_NO_MATCHES) {
                                    return true;
                                }
                            } else if (match == bestMatch) {
                                images.add(new Match(x, y, imageToFind.getWidth(), imageToFind.getHeight(), match));
                                if (images.size() >= MAX_NO_MATCHES) {
                                    return true;
                                }
                            }
                        }
                    }
                    if (increaseX == 0) {
                        break; //increaseY != 0, so we must continue with next line
                    }
                }
                if (increaseY == 0) {
                    return false; //perfect match not found
                }
            }
        } catch (Exception ex) {
            // An exception, such as one from cutting past the capture edge during the reverse
            // check, ends this edge as if nothing had been found.
            return false; //perfect match not found
        }
    
        return false; //perfect match not found
    }

    public boolean waitImage(int noSeconds, BufferedImage capture, BufferedImage imageToFind) {
        Point point = waitAndFindImage(noSeconds, capture, imageToFind);
        if (point != null) {
            return true;
        }
        return false;
    }

    /**
     * Turns RelativePosition into pixel offsets for this image and resets it to 50 before waiting,
     * so the reset happens even when the image never appears.
     */
    public boolean waitAndMoveToImage(int noSeconds, BufferedImage capture, BufferedImage imageToFind) {

        double relativePosX = imageToFind.getWidth() * (moveRelativeX / 100.0);
        double relativePosY = imageToFind.getHeight() * (moveRelativeY / 100.0);
        moveRelativeX = 50;
        moveRelativeY = 50;

        return waitAndMoveToImage(noSeconds, capture, imageToFind, (int) relativePosX, (int) relativePosY);
    }

    /**
     * Waits for the image, then moves to its top-left plus the given offsets, updating lastX,
     * lastY and the CurrentX and CurrentY parameters.
     */
    private boolean waitAndMoveToImage(int noSeconds, BufferedImage capture, BufferedImage imageToFind, 
            int  relativePosX, int  relativePosY) {
        Point point = waitAndFindImage(noSeconds, capture, imageToFind);
        if (point == null) {
            return false;
        }
        lastX = (int) point.getX() + relativePosX;
        lastY = (int) point.getY() + relativePosY;
        parameters.put("CurrentX", Integer.toString(lastX));
        parameters.put("CurrentY", Integer.toString(lastY));
        mouseMove(lastX, lastY);
        return true;
    }

    /**
     * Moves to the image using RelativePosition and records the target as the last position.
     */
    public boolean moveToImage(BufferedImage capture, BufferedImage imageToFind) {
        return moveToImage(capture, imageToFind, true);
    }

    /**
     * With modifyLast false, the pointer moves but lastX, lastY and the Current parameters stay as
     * they were. search() relies on this so that its clicks do not shift the centre of the next
     * search.
     */
    public boolean moveToImage(BufferedImage capture, BufferedImage imageToFind, boolean modifyLast) {
        Point point = findImage(capture, imageToFind);
        if (point == null) {
            return false;
        }
        // Example: a match at 300, 200 for an 80 by 40 image, with RelativePosition 25 and 50,
        // gives 300 + 20 = 320 and 200 + 20 = 220.
        double relativePosX = imageToFind.getWidth() * (moveRelativeX / 100.0);
        double relativePosY = imageToFind.getHeight() * (moveRelativeY / 100.0);
        int nextX = (int) point.getX() + (int) relativePosX;
        int nextY = (int) point.getY() + (int) relativePosY;
        if (modifyLast == true) {
            lastX = nextX;
            lastY = nextY;
            parameters.put("CurrentX", Integer.toString(lastX));
            parameters.put("CurrentY", Integer.toString(lastY));
        }
        mouseMove(nextX, nextY);
        // The reset happens only after a successful move; a failed find keeps RelativePosition for
        // the next attempt.
        moveRelativeX = 50;
        moveRelativeY = 50;
        return true;
    }

    /**
     * Turns capture coordinates into desktop coordinates by adding the region corner and the
     * screen origin, then jumps or glides there.
     */
    private void mouseMove(int x, int y) {
        int nextX, nextY;
        // The region corner is added whenever a region is set, because captures are then relative
        // to that corner.
        if (regionX != -1 && regionY != -1) {
            nextX = x + regionX;
            nextY = y + regionY;
        } else {
            nextX = x;
            nextY = y;
        }
        
        // startScreenX and startScreenY come from the last fullScreenCaptureSize call. They are
        // negative when a screen lies left of or above the primary one, for example -1920 for a
        // full-HD screen on the left.
        nextX += startScreenX;
        nextY += startScreenY;

        if (animateCursor == true) {
            Point location = null;
            try {
                // If the pointer position cannot be read, for example when getPointerInfo returns
                // null, the exception path jumps straight to the target.
                PointerInfo pi = MouseInfo.getPointerInfo();
                location = pi.getLocation();
            } catch (Exception ex) {
                robot.mouseMove(nextX, nextY);
                return;
            }

            int deltaX = nextX - (int) location.getX();
            int deltaY = nextY - (int) location.getY();

            // Eased fractions of the distance, slow at both ends. Nine steps at 50 ms take about
            // 450 ms. Example: a 100 pixel move passes 3, 12, 25, 41, 59, 75, 88, 97 and 100.
            double delta[] = {
                0.03, 0.12, 0.25, 0.41, 0.59, 0.75, 0.88, 0.97, 1.00
            };
            for (double d: delta) {
                robot.mouseMove(
                        (int) (location.getX() + (deltaX * d)), 
                        (int) (location.getY() + (deltaY * d))
                );
                robot.delay(50);
            }
        } else {
            robot.mouseMove(nextX, nextY);
        }
    }

    public Point waitAndFindImage(int noSeconds, BufferedImage capture, BufferedImage imageToFind) {
        long startTime = System.currentTimeMillis();
        int maxIterations = noSeconds * 4;
        for (int i = 0; i < maxIterations; i++) {
            // An exception during an attempt is ignored and uses up one attempt.
            try {
                // The first attempt uses the capture the caller already took, so no time is spent
                // on a second capture.
                if (i > 0) {
                    capture = createScreenCapture();
                }
                Point point = findImage(capture, imageToFind);
                if (point != null) {
                    return point;
                }
                // Each attempt also spends time searching, so this elapsed-time check usually ends
                // the loop before the attempt count runs out.
                long currentTime = System.currentTimeMillis();
                if (currentTime - startTime >= noSeconds * 1000) {
                    return null;
                }
                if (stop == true) {
                    return null;
                }
                search();
                robot.delay(250);
            } catch (Exception ex) {
            }
        }
        return null;
    }

    /**
     * Performs one step of the Search list and returns true, or returns false when no list is set.
     * Image items are clicked while they are found, and a missing image moves on to the next item.
     * Scroll items scroll until the screen stops changing, then move on. In a 2D search an
     * odd-indexed item moves on after a single use, so items A, B, C, D run A until exhausted, B
     * once, C until exhausted, D once, then A again. The index wraps to 0 after the last item.
     */
    private boolean search() {
        if (searchItems == null || currentSearchItemIndex >= searchItems.size()) {
            return false;
        }
        SearchItem searchItem = searchItems.get(currentSearchItemIndex);
        if (searchItem.isImage() == true) {
            // RelativePosition is saved and set to 50 so that search clicks hit the image centre,
            // then restored, because moveToImage would otherwise reset the script's own setting to
            // 50.
            int lastMoveRelativeX = moveRelativeX;
            int lastMoveRelativeY = moveRelativeY;
            moveRelativeX = 50;
            moveRelativeY = 50;
            BufferedImage imageToFind = searchItem.getImage();
            BufferedImage capture = createScreenCapture();
            // Doctor is switched off so that search images are not recorded as template variants.
            boolean oldDoctor = doctor;
            doctor = false;
            boolean moved = moveToImage(capture, imageToFind, false);
            doctor = oldDoctor;
            if (moved == false) {
                if (currentSearchItemIndex >= searchItems.size() - 1) {
                    currentSearchItemIndex = 0;
                } else {
                    currentSearchItemIndex++;
                }
            } else {
                robot.mousePress(InputEvent.BUTTON1_MASK);
                robot.mouseRelease(InputEvent.BUTTON1_MASK);
                if (search2d == true && currentSearchItemIndex % 2 == 1) {
                    if (currentSearchItemIndex >= searchItems.size() - 1) {
                        currentSearchItemIndex = 0;
                    } else {
                        currentSearchItemIndex++;
                    }
                }
            }
            moveRelativeX = lastMoveRelativeX;
            moveRelativeY = lastMoveRelativeY;
        } else {
            // The screen is captured before scrolling, so the change can be measured after a 250
            // ms pause.
            BufferedImage lastCapture = createScreenCapture();
            robot.mouseWheel(searchItem.getScrollSteps());
            if (search2d == true && currentSearchItemIndex % 2 == 1) {
                if (currentSearchItemIndex >= searchItems.size() - 1) {
                    currentSearchItemIndex = 0;
                } else {
                    currentSearchItemIndex++;
                }
            } else {

                try {
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                }
                BufferedImage capture = createScreenCapture();
                // the screen barely changed, so scrolling reached its end
                if (imageCompare(lastCapture, capture, 4) < MAX_PIXELS_DIFF) {
                    // Example: at step 4, imageCompare multiplies the sampled count by 16, so 62
                    // differing samples give 992 and count as no change, while 63 give 1008.
                    if (currentSearchItemIndex >= searchItems.size() - 1) {
                        currentSearchItemIndex = 0;
                    } else {
                        currentSearchItemIndex++;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Scores the template's contrast pairs with the template's top-left at x, y in the capture.
     * Returns 0 for no match, otherwise correct samples divided by total samples, times 10000.
     */
    private long verifyPixels(int x, int y, List<Derivative> derivatives, 
            BufferedImage capture, int mode) {
        // MODE_FAST is fast and every other value is tolerant. The public findImages passes the
        // mode through unchanged, so MODE_AUTO runs tolerant there.
        if (mode == MODE_FAST) {
            return verifyPixelsFast(x, y, derivatives, capture);
        }
        return verifyPixelsTolerant(x, y, derivatives, capture);
    }

    /**
     * Compares both pixels of each pair for exact RGB equality with the template colours, and
     * fails as soon as the error budget runs out.
     */
    private long verifyPixelsFast(int x, int y, List<Derivative> derivatives, BufferedImage capture) {
        long noDiffs = 0;
        long noCorrectDiffs = 0;
        // The budget starts at one error and grows during the scan, so early mismatches cost more
        // than late ones. With sensitivity 100 the budget never grows, and the first mismatch
        // fails.
        int remainingErrors = 1;

        // faster method of comparing pixels, it does not compensate for changes in brightness
        int increaseErrorsEvery = 100000;
        int increaseErrorsNotEvery = 100000;
        // The budget grows by one every increaseErrorsEvery samples, except at multiples of
        // increaseErrorsNotEvery, which comes close to (100 - sensitivity) percent. Example: 95
        // adds one every 20th sample, which is 5 percent. 70 adds one every 3rd sample except
        // every 10th, which is 9 of 30 samples, or 30 percent.
        if (sensitivity < 100) {
            increaseErrorsEvery = 100 / (100 - sensitivity);
            int increaseErrorsEveryRemaining = 100 % (100 - sensitivity);
            if (increaseErrorsEveryRemaining != 0) {
                increaseErrorsNotEvery = 100 / (increaseErrorsEveryRemaining);
            }
        }

        try {
            for (Derivative derivative : derivatives) {
                Pixel fromPixel = derivative.getFromPixel();
                Pixel toPixel = derivative.getToPixel();
                // Each pair gives two samples: its from pixel and its to pixel.
                noDiffs++;
                if ((noDiffs % increaseErrorsNotEvery != 0) && (noDiffs % increaseErrorsEvery == 0)) {
                    remainingErrors++;
                }
                Color pixelColor = new Color(capture.getRGB(x + fromPixel.getX(), y + fromPixel.getY()));
                if (!compareColor(pixelColor, fromPixel.getColor())) {
                    remainingErrors--;
                    if (remainingErrors <= 0) {
                        return 0;
                    }
                } else {
                    noCorrectDiffs++;
                }
                noDiffs++;
                if ((noDiffs % increaseErrorsNotEvery != 0) && (noDiffs % increaseErrorsEvery == 0)) {
                    remainingErrors++;
                }
                pixelColor = new Color(capture.getRGB(x + toPixel.getX(), y + toPixel.getY()));
                if (!compareColor(pixelColor, toPixel.getColor())) {
                    remainingErrors--;
                    if (remainingErrors <= 0) {
                        return 0;
                    }
                } else {
                    noCorrectDiffs++;
                }
            }
        } catch (Exception e) {
            // A sample outside the capture, from a position too near its edge, throws, and the
            // position scores 0.
            return 0;
        }
        // A template with no pairs, such as a flat single-colour image, has noDiffs 0 and can
        // never match.
        if (noDiffs == 0) {
            return 0;
        } else {
            // Example: 95 correct samples out of 100 give 9500.
            return (noCorrectDiffs * 10000) / (noDiffs);
        }
    }

    /**
     * Compares only which pixel of each pair is brighter, so screens with shifted brightness or
     * colours still match. A second, inverted count accepts pairs whose order is reversed, as in a
     * highlighted or inverted version of the template. Each count has its own error budget, which
     * grows as in the fast check.
     */
    private long verifyPixelsTolerant(int x, int y, List<Derivative> derivatives, BufferedImage capture) {
        long noDiffs = 0;
        long noCorrectDiffs = 0;
        int remainingErrors = 1;
        
        // this method compensates for changes in brightness
        long noCorrectDiffsInverted = 0;
        int remainingErrorsInverted = 1;
        int increaseErrorsEvery = 100000;
        int increaseErrorsNotEvery = 100000;
        if (sensitivity < 100) {
            increaseErrorsEvery = 100 / (100 - sensitivity);
            int increaseErrorsEveryRemaining = 100 % (100 - sensitivity);
            if (increaseErrorsEveryRemaining != 0) {
                increaseErrorsNotEvery = 100 / (increaseErrorsEveryRemaining);
            }
        }
        try {
            for (Derivative derivative : derivatives) {
                Pixel fromPixel = derivative.getFromPixel();
                Pixel toPixel = derivative.getToPixel();

                // Screen brightness is read at both pair positions; the template side uses the
                // brightness stored in the pair.
                int fromPixelBrightness = brightness(capture.getRGB(x + fromPixel.getX(), y + fromPixel.getY()));
                int toPixelBrightness = brightness(capture.getRGB(x + toPixel.getX(), y + toPixel.getY()));

                noDiffs++;
                if ((noDiffs % increaseErrorsNotEvery != 0) && (noDiffs % increaseErrorsEvery == 0)) {
                    remainingErrors++;
                    remainingErrorsInverted++;
                }
                // A count stops scoring once its budget is used up, and the position fails only
                // when both budgets are used up.
                if (remainingErrors > 0) {
                    // A screen pair of equal brightness agrees with neither direction, so it costs
                    // an error in both counts.
                    if (((fromPixel.getBrightness() > toPixel.getBrightness()) && (fromPixelBrightness > toPixelBrightness))
                            || ((fromPixel.getBrightness() < toPixel.getBrightness()) && (fromPixelBrightness < toPixelBrightness))) {
                        noCorrectDiffs++;
                    } else {
                        remainingErrors--;
                    }
                }
                if (remainingErrorsInverted > 0) {
                    if (((fromPixel.getBrightness() > toPixel.getBrightness()) && (fromPixelBrightness < toPixelBrightness))
                            || ((fromPixel.getBrightness() < toPixel.getBrightness()) && (fromPixelBrightness > toPixelBrightness))) {
                        noCorrectDiffsInverted++;
                    } else {
                        remainingErrorsInverted--;
                    }
                }
                if ((remainingErrors <= 0) && (remainingErrorsInverted <= 0)) {
                    return 0;
                }
            }
        } catch (Exception e) {
            return 0;
        }
        if (noDiffs == 0) {
            return 0;
        } else {
            // The count with more budget left wins, the normal count on a tie. Its correct samples
            // divided by the total, times 10000, is the score.
            if ((remainingErrors > 0) && (remainingErrors >= remainingErrorsInverted)) {
                return (noCorrectDiffs * 10000) / (noDiffs);
            } else if (remainingErrorsInverted > 0) {
                return (noCorrectDiffsInverted * 10000) / (noDiffs);
            } else {
                return 0;
            }
        }
    }

    /**
     * Picks at most MAX_DERIVATIVES of the strongest contrast pairs in the template image, without repeated
     * coordinate keys.
     */
    private List<Derivative> getDerivativesToVerify(BufferedImage image) {
        // The fixed-seed shuffle followed by a stable sort puts pairs of equal strength in the
        // same pseudo-random order every time, so the same template always yields the same sample
        // set.
        List<Derivative> derivatives = randomDerivatives(image);
        Collections.sort(derivatives);
        Collections.reverse(derivatives);

        List<Derivative> nonDuplicateDerivatives = new ArrayList<Derivative>();
        Hashtable<String, Derivative> derivativeHash = new Hashtable<String, Derivative>();

        // Only the first MAX_DERIVATIVES entries are examined. Removing duplicates can leave fewer.
        for (int i = 0; (i < derivatives.size()) && (i < MAX_DERIVATIVES); i++) {
            Derivative derivative = derivatives.get(i);
            // The key adds both x coordinates and both y coordinates, so a pair seen from each
            // end, 1,1 to 2,1 and 2,1 to 1,1, gets a single key. Other pairs with the same sums
            // also collide, such as 0,0 to 3,0 and 1,0 to 2,0, and only the first of them is kept.
            int key = (derivative.getFromPixel().getX() + derivative.getToPixel().getX()) * 5000 + derivative.getFromPixel().getY() + derivative.getToPixel().getY();
            String keyStr = "" + key;
            if (!derivativeHash.containsKey(keyStr)) {
                derivativeHash.put(keyStr, derivative);
                nonDuplicateDerivatives.add(derivative);
            }
        }

        return nonDuplicateDerivatives;
    }

    /**
     * Gathers the strongest pairs of every pixel and inserts each one at a random position drawn
     * from a fixed-seed generator, which gives a repeatable shuffle.
     */
    private List<Derivative> randomDerivatives(BufferedImage image) {
        Random generator = new Random(19580427L);
        List<Derivative> derivativeList = new ArrayList<Derivative>();
        int width = image.getWidth();
        int height = image.getHeight();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                List<Derivative> derivatives = getDerivatives(image, x, y);
                for (Derivative derivative : derivatives) {
                    if (derivativeList.size() == 0) {
                        derivativeList.add(derivative);
                    } else {
                        int position = generator.nextInt(derivativeList.size());
                        // Inserting into an ArrayList shifts its tail, so this step grows with the
                        // square of the pair count for large templates.
                        derivativeList.add(position, derivative);
                    }
                }
            }
        }
        return derivativeList;
    }

    /**
     * For one pixel, returns the pairs to neighbours within 3 pixels whose adjusted-brightness
     * difference is above 30 and equal to the largest such difference, keeping every tied
     * neighbour. Example: differences of 40, 55, 55 and 31 keep the two pairs at 55. An empty list
     * means the pixel has no strong edge nearby.
     */
    private List<Derivative> getDerivatives(BufferedImage image, int x, int y) {
        int minDerivative = 30;
        List<Derivative> highDerivatives = new ArrayList<Derivative>();
        int highDerivative = 0;

        //  middle point
        int middleAdjustedValue = adjustedBrightness(image, x, y);
        int rgb = image.getRGB(x, y);
        Pixel fromPixel = new Pixel(x, y, new Color(rgb), brightness(rgb), middleAdjustedValue);

        for (int dy = -3; dy <= 3; dy++) {
            for (int dx = -3; dx <= 3; dx++) {
                int xc = x + dx;
                int yc = y + dy;
                // Neighbours outside the image are skipped, so border pixels look at fewer
                // neighbours.
                if ((xc >= 0) && (yc >= 0) && (xc < image.getWidth()) && (yc < image.getHeight())) {
                    if ((dy != 0) || (dx != 0)) {
                        int adjustedValue = adjustedBrightness(image, xc, yc);
                        int derivative = Math.abs(middleAdjustedValue - adjustedValue);
                        if (derivative > minDerivative) {
                            if (derivative == highDerivative) {
                                highDerivative = derivative;
                                rgb = image.getRGB(xc, yc);
                                Pixel toPixel = new Pixel(xc, yc, new Color(rgb), brightness(rgb), adjustedValue);
                                highDerivatives.add(new Derivative(fromPixel, toPixel, derivative));
                            } else if (derivative > highDerivative) {
                                // A larger difference discards the pairs kept so far.
                                highDerivatives = new ArrayList<Derivative>();
                                highDerivative = derivative;
                                rgb = image.getRGB(xc, yc);
                                Pixel toPixel = new Pixel(xc, yc, new Color(rgb), brightness(rgb), adjustedValue);
                                highDerivatives.add(new Derivative(fromPixel, toPixel, derivative));
                            }
                        }
                    }
                }
            }
        }
        return highDerivatives;
    }

    /**
     * Exact match of red, green and blue; alpha is ignored.
     */
    private boolean compareColor(Color a, Color b) {
        if ((a.getRed() == b.getRed()) && (a.getBlue() == b.getBlue()) && (a.getGreen() == b.getGreen())) {
            return true;
        }
        return false;
    }

    /**
     * Lightness as the mean of the largest and the smallest channel. Example: 200, 100, 50 gives
     * (200 + 50) >> 1 = 125.
     */
    private int brightness(int rgb) {
        int red = (rgb >> 16) & 0x000000FF;
        int green = (rgb >> 8) & 0x000000FF;
        int blue = (rgb) & 0x000000FF;
        int min = Math.min(red, Math.min(blue, green));
        int max = Math.max(red, Math.max(blue, green));
        return (max + min) >> 1;
    }

    /**
     * Plain split that keeps empty items: a&&b gives a, an empty item and b, and an empty string
     * gives one empty item.
     */
    private static List<String> splitString(String s, char delimiter) {
        List<String> v = new ArrayList<String>();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char nextChar = s.charAt(i);
            if (nextChar == delimiter) {
                v.add(b.toString());
                b = new StringBuffer();
            } else {
                b.append(nextChar);
            }
        }
        v.add(b.toString());
        return v;
    }

    /**
     * Parses with 0 as the fallback value.
     */
    private static int string2Int(String s) {
        return string2Int(s, 0);
    }

    /**
     * Blank text gives 0 even when otherwise is different. A leading + is stripped before parsing.
     * Text that still does not parse, including a bare sign or a number out of int range, gives
     * otherwise.
     */
    private static int string2Int(String s, int otherwise) {
        String text = s.trim();
        if (text.length() == 0) {
            return 0;
        }
        char c = text.charAt(0);
        if (c == '+') {
            text = text.substring(1);
        }

        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return otherwise;
        }
    }

    /**
     * Types each plain character. If type(c) reports it cannot produce c, that single character is
     * pasted instead. Bracketed tokens go to writeSpecial, which ignores unknown tokens. In plain
     * text, an escaped "[" comes as "\[", and the backslash is not typed.
     */
    public void write(String text) {
        List<String> list = splitTextAndSpecial(text);

        for (String item : list) {
            if (!item.startsWith("[")) {
                // regular text
                for (int i = 0; i < item.length(); i++) {
                    char c = item.charAt(i);
                    if (c == '\\' && i + 1 < item.length() && item.charAt(i + 1) == '[') {
                        continue;
                    }
                    // type(char) covers lowercase letters, digits, space and a few symbols. Every
                    // other character, uppercase letters included, is pasted through the
                    // clipboard, which replaces the clipboard's contents.
                    if (!type(c)) {
                        paste(String.valueOf(c));
                    }
                }

            } else {
                // special characters
                writeSpecial(item);
            }
            // writeDelay follows each item, on top of the delays inside each key press.
            writeDelayIfNeeded();
        }
    }

    /**
     * Puts the text on the system clipboard and sends the platform's paste shortcut, so the
     * focused window receives it in one step.
     */
    public void paste(String text) {
        writeToClipboard(text);
        pasteClipboard();
    }

    public void copy(String text) {
        writeToClipboard(text);
    }

    /**
     * Splits text into plain runs and "[...]" tokens, keeping the brackets. A backslash makes the
     * next character literal. A trailing backslash is dropped. An unclosed "[" still yields an
     * item starting with "[". A literal "[" in a plain run keeps its backslash, so no plain run
     * starts with "[".
     */
    private List<String> splitTextAndSpecial(String text) {
        List<String> list = new ArrayList<String>();
        StringBuffer buf = new StringBuffer();
        boolean inSpecial = false;
        boolean escaped = false;

        // Example: a[ENTER]b\[c gives a, [ENTER] and b\[c. write then types a, presses Enter,
        // types b, pastes [ and types c.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (escaped) {
                if (c == '[' && !inSpecial) {
                    buf.append('\\');
                }
                buf.append(c);
                escaped = false;
            } else {

                if (c == '[') {
                    inSpecial = true;
                    if (buf.length() > 0) {
                        list.add(buf.toString());
                    }
                    buf = new StringBuffer();
                    buf.append(c);
                } else if ((c == ']') && inSpecial) {
                    inSpecial = false;
                    buf.append(c);
                    list.add(buf.toString());
                    buf = new StringBuffer();
                } else if ((c == '\\') && !escaped) {
                    escaped = true;
                } else {
                    buf.append(c);
                }
            }
        }

        if (buf.length() > 0) {
            list.add(buf.toString());
        }

        return list;
    }

    /**
     * Passing null as the owner means no notice arrives when another program replaces the
     * contents.
     */
    private void writeToClipboard(String s) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable transferable = new StringSelection(s);
        clipboard.setContents(transferable, null);
    }

    /**
     * Holds Cmd on macOS and Ctrl elsewhere while V is pressed and released, with writeDelay
     * between each key event.
     */
    private void pasteClipboard() {
        if (isOSX) {
            robot.keyPress(KeyEvent.VK_META);
            writeDelayIfNeeded();
            robot.keyPress(KeyEvent.VK_V);
            writeDelayIfNeeded();
            robot.keyRelease(KeyEvent.VK_V);
            writeDelayIfNeeded();
            robot.keyRelease(KeyEvent.VK_META);
        } else {
            robot.keyPress(KeyEvent.VK_CONTROL);
            writeDelayIfNeeded();
            robot.keyPress(KeyEvent.VK_V);
            writeDelayIfNeeded();
            robot.keyRelease(KeyEvent.VK_V);
            writeDelayIfNeeded();
            robot.keyRelease(KeyEvent.VK_CONTROL);
        }
    }

    /**
     * Maps one [TOKEN] to a key. Most tokens press and release their key. The _PRESS and _RELEASE
     * tokens only press or only release a modifier, so it stays held across later items. Example:
     * [CTRL_PRESS]a[CTRL_RELEASE] sends Ctrl+A. Unknown tokens do nothing, and an exception from
     * the Robot is ignored.
     */
    private void writeSpecial(String text) {
        try {
            if ("[ENTER]".equals(text)) {
                doType(KeyEvent.VK_ENTER);
            } else if ("[TAB]".equals(text)) {
                doType(KeyEvent.VK_TAB);
            } else if ("[ALT_PRESS]".equals(text)) {
                robot.keyPress(KeyEvent.VK_ALT);
            } else if ("[ALT_RELEASE]".equals(text)) {
                robot.keyRelease(KeyEvent.VK_ALT);
            } else if ("[SHIFT_PRESS]".equals(text)) {
                robot.keyPress(KeyEvent.VK_SHIFT);
            } else if ("[SHIFT_RELEASE]".equals(text)) {
                robot.keyRelease(KeyEvent.VK_SHIFT);
            } else if ("[CTRL_PRESS]".equals(text)) {
                robot.keyPress(KeyEvent.VK_CONTROL);
            } else if ("[CTRL_RELEASE]".equals(text)) {
                robot.keyRelease(KeyEvent.VK_CONTROL);
            } else if ("[ALT_GR_PRESS]".equals(text)) {
                robot.keyPress(KeyEvent.VK_ALT_GRAPH);
            } else if ("[ALT_GR_RELEASE]".equals(text)) {
                robot.keyRelease(KeyEvent.VK_ALT_GRAPH);
            } else if ("[DELETE]".equals(text)) {
                doType(KeyEvent.VK_DELETE);
            } else if ("[ESCAPE]".equals(text)) {
                doType(KeyEvent.VK_ESCAPE);
            } else if ("[BACKSPACE]".equals(text)) {
                doType(KeyEvent.VK_BACK_SPACE);
            } else if ("[F1]".equals(text)) {
                doType(KeyEvent.VK_F1);
            } else if ("[F2]".equals(text)) {
                doType(KeyEvent.VK_F2);
            } else if ("[F3]".equals(text)) {
                doType(KeyEvent.VK_F3);
            } else if ("[F4]".equals(text)) {
                doType(KeyEvent.VK_F4);
            } else if ("[F5]".equals(text)) {
                doType(KeyEvent.VK_F5);
            } else if ("[F6]".equals(text)) {
                doType(KeyEvent.VK_F6);
            } else if ("[F7]".equals(text)) {
                doType(KeyEvent.VK_F7);
            } else if ("[F8]".equals(text)) {
                doType(KeyEvent.VK_F8);
            } else if ("[F9]".equals(text)) {
                doType(KeyEvent.VK_F9);
            } else if ("[F10]".equals(text)) {
                doType(KeyEvent.VK_F10);
            } else if ("[F11]".equals(text)) {
                doType(KeyEvent.VK_F11);
            } else if ("[F12]".equals(text)) {
                doType(KeyEvent.VK_F12);
            } else if ("[PAGE_UP]".equals(text)) {
                doType(KeyEvent.VK_PAGE_UP);
            } else if ("[PAGE_DOWN]".equals(text)) {
                doType(KeyEvent.VK_PAGE_DOWN);
            } else if ("[HOME]".equals(text)) {
                doType(KeyEvent.VK_HOME);
            } else if ("[END]".equals(text)) {
                doType(KeyEvent.VK_END);
            } else if ("[INSERT]".equals(text)) {
                doType(KeyEvent.VK_INSERT);
            } else if ("[PRINT_SCREEN]".equals(text)) {
                doType(KeyEvent.VK_PRINTSCREEN);
            } else if ("[UP]".equals(text)) {
                doType(KeyEvent.VK_UP);
            } else if ("[DOWN]".equals(text)) {
                doType(KeyEvent.VK_DOWN);
            } else if ("[LEFT]".equals(text)) {
                doType(KeyEvent.VK_LEFT);
            } else if ("[RIGHT]".equals(text)) {
                doType(KeyEvent.VK_RIGHT);
            } else if ("[NUMPAD0]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD0);
            } else if ("[NUMPAD1]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD1);
            } else if ("[NUMPAD2]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD2);
            } else if ("[NUMPAD3]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD3);
            } else if ("[NUMPAD4]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD4);
            } else if ("[NUMPAD5]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD5);
            } else if ("[NUMPAD6]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD6);
            } else if ("[NUMPAD7]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD7);
            } else if ("[NUMPAD8]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD8);
            } else if ("[NUMPAD9]".equals(text)) {
                doType(KeyEvent.VK_NUMPAD9);
            }
        } catch (Exception e) {
            // do nothing when exception occurs
        }
    }

    /**
     * Turns each [TOKEN] into \r followed by one code character, then types the text character by
     * character, sending each code to type(c, true). Any \r already in the text is removed first,
     * so that \r only ever starts a code.
     */
    public void type(String text) {
        text = removeChar(text, '\r');
        // Tokens are replaced one kind after another. [F1] cannot match inside [F10], because its
        // closing bracket must follow the 1.
        text = replaceAllStrings(text, "[ENTER]", "\n");
        text = replaceAllStrings(text, "[TAB]", "\t");
        text = replaceAllStrings(text, "[ALT_PRESS]", "\r0");
        text = replaceAllStrings(text, "[ALT_RELEASE]", "\r1");
        text = replaceAllStrings(text, "[SHIFT_PRESS]", "\r2");
        text = replaceAllStrings(text, "[SHIFT_RELEASE]", "\r3");
        text = replaceAllStrings(text, "[CTRL_PRESS]", "\r4");
        text = replaceAllStrings(text, "[CTRL_RELEASE]", "\r5");
        text = replaceAllStrings(text, "[ALT_GR_PRESS]", "\r6");
        text = replaceAllStrings(text, "[ALT_GR_RELEASE]", "\r7");
        text = replaceAllStrings(text, "[DELETE]", "\r8");
        text = replaceAllStrings(text, "[ESCAPE]", "\r9");
        text = replaceAllStrings(text, "[BACKSPACE]", "\ra");
        text = replaceAllStrings(text, "[F1]", "\rb");
        text = replaceAllStrings(text, "[F2]", "\rc");
        text = replaceAllStrings(text, "[F3]", "\rd");
        text = replaceAllStrings(text, "[F4]", "\re");
        text = replaceAllStrings(text, "[F5]", "\rf");
        text = replaceAllStrings(text, "[F6]", "\rg");
        text = replaceAllStrings(text, "[F7]", "\rh");
        text = replaceAllStrings(text, "[F8]", "\ri");
        text = replaceAllStrings(text, "[F9]", "\rj");
        text = replaceAllStrings(text, "[F10]", "\rk");
        text = replaceAllStrings(text, "[F11]", "\rl");
        text = replaceAllStrings(text, "[F12]", "\rm");
        text = replaceAllStrings(text, "[PAGE_UP]", "\rn");
        text = replaceAllStrings(text, "[PAGE_DOWN]", "\ro");
        text = replaceAllStrings(text, "[HOME]", "\rp");
        text = replaceAllStrings(text, "[END]", "\rq");
        text = replaceAllStrings(text, "[INSERT]", "\rr");
        text = replaceAllStrings(text, "[PRINT_SCREEN]", "\rs");
        text = replaceAllStrings(text, "[UP]", "\rt");
        text = replaceAllStrings(text, "[DOWN]", "\ru");
        text = replaceAllStrings(text, "[LEFT]", "\rv");
        text = replaceAllStrings(text, "[RIGHT]", "\rw");
        text = replaceAllStrings(text, "[NUMPAD0]", "\rA");
        text = replaceAllStrings(text, "[NUMPAD1]", "\rB");
        text = replaceAllStrings(text, "[NUMPAD2]", "\rC");
        text = replaceAllStrings(text, "[NUMPAD3]", "\rD");
        text = replaceAllStrings(text, "[NUMPAD4]", "\rE");
        text = replaceAllStrings(text, "[NUMPAD5]", "\rF");
        text = replaceAllStrings(text, "[NUMPAD6]", "\rG");
        text = replaceAllStrings(text, "[NUMPAD7]", "\rH");
        text = replaceAllStrings(text, "[NUMPAD8]", "\rI");
        text = replaceAllStrings(text, "[NUMPAD9]", "\rJ");
        // Example: a[ENTER]b becomes a, newline, b, which types the A key, Enter and the B key.
        // [SHIFT_PRESS] becomes \r2, which presses Shift without releasing it.
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char character = text.charAt(i);
            if (character == '\r') {
                i++;
                if (i < length) {
                    character = text.charAt(i);
                    type(character, true);
                }
            } else {
                type(character, false);
            }
            writeDelayIfNeeded();
        }
    }

    /**
     * With control true, the character is a code from type(String): 0 to 7 press or release a
     * modifier, and the other codes tap a key. With control false, the character is typed by the
     * key codes listed, with Shift for capitals; characters not listed are skipped without notice.
     */
    private void type(char character, boolean control) {
        try {
            if (control) {
                switch (character) {
                    case '1': robot.keyRelease(KeyEvent.VK_ALT); break;
                    case '3': robot.keyRelease(KeyEvent.VK_SHIFT); break;
                    case '5': robot.keyRelease(KeyEvent.VK_CONTROL); break;
                    case '7': robot.keyRelease(KeyEvent.VK_ALT_GRAPH); break;
                    case '0': robot.keyPress(KeyEvent.VK_ALT); break;
                    case '2': robot.keyPress(KeyEvent.VK_SHIFT); break;
                    case '4': robot.keyPress(KeyEvent.VK_CONTROL); break;
                    case '6': robot.keyPress(KeyEvent.VK_ALT_GRAPH); break;
                    case 'a': robot.keyPress(KeyEvent.VK_BACK_SPACE); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_BACK_SPACE); break;
                    case 'b': robot.keyPress(KeyEvent.VK_F1); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F1); break;
                    case 'c': robot.keyPress(KeyEvent.VK_F2); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F2); break;
                    case 'd': robot.keyPress(KeyEvent.VK_F3); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F3); break;
                    case 'e': robot.keyPress(KeyEvent.VK_F4); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F4); break;
                    case 'f': robot.keyPress(KeyEvent.VK_F5); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F5); break;
                    case 'g': robot.keyPress(KeyEvent.VK_F6); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F6); break;
                    case 'h': robot.keyPress(KeyEvent.VK_F7); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F7); break;
                    case 'i': robot.keyPress(KeyEvent.VK_F8); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F8); break;
                    case 'j': robot.keyPress(KeyEvent.VK_F9); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F9); break;
                    case 'k': robot.keyPress(KeyEvent.VK_F10); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F10); break;
                    case 'l': robot.keyPress(KeyEvent.VK_F11); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F11); break;
                    case 'm': robot.keyPress(KeyEvent.VK_F12); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_F12); break;
                    case 'n': robot.keyPress(KeyEvent.VK_PAGE_UP); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_PAGE_UP); break;
                    case 'o': robot.keyPress(KeyEvent.VK_PAGE_DOWN); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_PAGE_DOWN); break;
                    case 'p': robot.keyPress(KeyEvent.VK_HOME); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_HOME); break;
                    case 'q': robot.keyPress(KeyEvent.VK_END); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_END); break;
                    case 'r': robot.keyPress(KeyEvent.VK_INSERT); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_INSERT); break;
                    case 's': robot.keyPress(KeyEvent.VK_PRINTSCREEN); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_PRINTSCREEN); break;
                    case 't': robot.keyPress(KeyEvent.VK_UP); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_UP); break;
                    case 'u': robot.keyPress(KeyEvent.VK_DOWN); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_DOWN); break;
                    case 'v': robot.keyPress(KeyEvent.VK_LEFT); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_LEFT); break;
                    case 'w': robot.keyPress(KeyEvent.VK_RIGHT); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_RIGHT); break;
                    case '8': robot.keyPress(KeyEvent.VK_DELETE); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_DELETE); break;
                    case '9': robot.keyPress(KeyEvent.VK_ESCAPE); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_ESCAPE); break;
                    case 'A': robot.keyPress(KeyEvent.VK_NUMPAD0); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD0); break;
                    case 'B': robot.keyPress(KeyEvent.VK_NUMPAD1); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD1); break;
                    case 'C': robot.keyPress(KeyEvent.VK_NUMPAD2); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD2); break;
                    case 'D': robot.keyPress(KeyEvent.VK_NUMPAD3); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD3); break;
                    case 'E': robot.keyPress(KeyEvent.VK_NUMPAD4); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD4); break;
                    case 'F': robot.keyPress(KeyEvent.VK_NUMPAD5); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD5); break;
                    case 'G': robot.keyPress(KeyEvent.VK_NUMPAD6); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD6); break;
                    case 'H': robot.keyPress(KeyEvent.VK_NUMPAD7); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD7); break;
                    case 'I': robot.keyPress(KeyEvent.VK_NUMPAD8); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD8); break;
                    case 'J': robot.keyPress(KeyEvent.VK_NUMPAD9); writeDelayIfNeeded(); robot.keyRelease(KeyEvent.VK_NUMPAD9); break;
                }
            } else {
                switch (character) {
                    case 'a': doType(KeyEvent.VK_A); break;
                    case 'b': doType(KeyEvent.VK_B); break;
                    case 'c': doType(KeyEvent.VK_C); break;
                    case 'd': doType(KeyEvent.VK_D); break;
                    case 'e': doType(KeyEvent.VK_E); break;
                    case 'f': doType(KeyEvent.VK_F); break;
                    case 'g': doType(KeyEvent.VK_G); break;
                    case 'h': doType(KeyEvent.VK_H); break;
                    case 'i': doType(KeyEvent.VK_I); break;
                    case 'j': doType(KeyEvent.VK_J); break;
                    case 'k': doType(KeyEvent.VK_K); break;
                    case 'l': doType(KeyEvent.VK_L); break;
                    case 'm': doType(KeyEvent.VK_M); break;
                    case 'n': doType(KeyEvent.VK_N); break;
                    case 'o': doType(KeyEvent.VK_O); break;
                    case 'p': doType(KeyEvent.VK_P); break;
                    case 'q': doType(KeyEvent.VK_Q); break;
                    case 'r': doType(KeyEvent.VK_R); break;
                    case 's': doType(KeyEvent.VK_S); break;
                    case 't': doType(KeyEvent.VK_T); break;
                    case 'u': doType(KeyEvent.VK_U); break;
                    case 'v': doType(KeyEvent.VK_V); break;
                    case 'w': doType(KeyEvent.VK_W); break;
                    case 'x': doType(KeyEvent.VK_X); break;
                    case 'y': doType(KeyEvent.VK_Y); break;
                    case 'z': doType(KeyEvent.VK_Z); break;
                    // Capital letters hold Shift through the nested doType.
                    case 'A': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_A); break;
                    case 'B': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_B); break;
                    case 'C': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_C); break;
                    case 'D': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_D); break;
                    case 'E': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_E); break;
                    case 'F': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_F); break;
                    case 'G': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_G); break;
                    case 'H': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_H); break;
                    case 'I': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_I); break;
                    case 'J': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_J); break;
                    case 'K': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_K); break;
                    case 'L': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_L); break;
                    case 'M': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_M); break;
                    case 'N': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_N); break;
                    case 'O': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_O); break;
                    case 'P': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_P); break;
                    case 'Q': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Q); break;
                    case 'R': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_R); break;
                    case 'S': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_S); break;
                    case 'T': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_T); break;
                    case 'U': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_U); break;
                    case 'V': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_V); break;
                    case 'W': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_W); break;
                    case 'X': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_X); break;
                    case 'Y': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Y); break;
                    case 'Z': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_Z); break;
                    case '`': doType(KeyEvent.VK_BACK_QUOTE); break;
                    case '0': doType(KeyEvent.VK_0); break;
                    case '1': doType(KeyEvent.VK_1); break;
                    case '2': doType(KeyEvent.VK_2); break;
                    case '3': doType(KeyEvent.VK_3); break;
                    case '4': doType(KeyEvent.VK_4); break;
                    case '5': doType(KeyEvent.VK_5); break;
                    case '6': doType(KeyEvent.VK_6); break;
                    case '7': doType(KeyEvent.VK_7); break;
                    case '8': doType(KeyEvent.VK_8); break;
                    case '9': doType(KeyEvent.VK_9); break;
                    case '-': doType(KeyEvent.VK_MINUS); break;
                    case '=': doType(KeyEvent.VK_EQUALS); break;
                    case '~': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_BACK_QUOTE); break;
                    case '!': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_1); break;
                    // Alt + numpad 6, 4 (character code 64)
                    case '@': doType(new int[]{KeyEvent.VK_ALT, KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD4}); break;
                    // Keys such as VK_DOLLAR or VK_COLON exist only on some keyboard layouts. When
                    // the Robot rejects one it throws, the catch below ignores it, and nothing is
                    // typed.
                    case '#': doType(KeyEvent.VK_NUMBER_SIGN); break;
                    case '$': doType(KeyEvent.VK_DOLLAR); break;
                    case '%': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_5); break;
                    case '^': doType(KeyEvent.VK_CIRCUMFLEX); break;
                    case '&': doType(KeyEvent.VK_AMPERSAND); break;
                    case '*': doType(KeyEvent.VK_ASTERISK); break;
                    case '(': doType(KeyEvent.VK_LEFT_PARENTHESIS); break;
                    case ')': doType(KeyEvent.VK_RIGHT_PARENTHESIS); break;
                    case '_': doType(KeyEvent.VK_UNDERSCORE); break;
                    case '+': doType(KeyEvent.VK_PLUS); break;
                    case '\t': doType(KeyEvent.VK_TAB); break;
                    case '\n': doType(KeyEvent.VK_ENTER); break;
                    case '[': doType(KeyEvent.VK_OPEN_BRACKET); break;
                    case ']': doType(KeyEvent.VK_CLOSE_BRACKET); break;
                    case '\\': doType(KeyEvent.VK_BACK_SLASH); break;
                    case '{': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_OPEN_BRACKET); break;
                    case '}': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_CLOSE_BRACKET); break;
                    case '|': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_BACK_SLASH); break;
                    case ';': doType(KeyEvent.VK_SEMICOLON); break;
                    case ':': doType(KeyEvent.VK_COLON); break;
                    case '\'': doType(KeyEvent.VK_QUOTE); break;
                    case '"': doType(KeyEvent.VK_QUOTEDBL); break;
                    case ',': doType(KeyEvent.VK_COMMA); break;
                    case '<': doType(KeyEvent.VK_LESS); break;
                    case '.': doType(KeyEvent.VK_PERIOD); break;
                    case '>': doType(KeyEvent.VK_GREATER); break;
                    case '/': doType(KeyEvent.VK_SLASH); break;
                    case '?': doType(KeyEvent.VK_SHIFT, KeyEvent.VK_SLASH); break;
                    case ' ': doType(KeyEvent.VK_SPACE); break;
                    // VK_DEAD_DIAERESIS is held as a dead key while the letter is pressed, with
                    // Shift nested inside it for capitals.
                    case 'Ä': doType(new int[]{KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_SHIFT, KeyEvent.VK_A}); break;
                    case 'ä': doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_A); break;
                    case 'Ö': doType(new int[]{KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_SHIFT, KeyEvent.VK_O}); break;
                    case 'ö': doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_O); break;
                    case 'Ü': doType(new int[]{KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_SHIFT, KeyEvent.VK_U}); break;
                    case 'ü': doType(KeyEvent.VK_DEAD_DIAERESIS, KeyEvent.VK_U); break;
                    // Alt + numpad code 143
                    case 'Å':
                        doType(KeyEvent.VK_ALT, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD4, KeyEvent.VK_NUMPAD3);
                        break;
                    // Alt + numpad code 134
                    case 'å':
                        doType(KeyEvent.VK_ALT, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD4);
                        break;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Key map used by write. Returns true once the key has been pressed and released, and false
     * for characters it does not cover or when the Robot throws, so that write can paste them
     * instead.
     */
    private boolean type(char character) {
        try {
            switch (character) {
                case 'a': doType(KeyEvent.VK_A); return true;
                case 'b': doType(KeyEvent.VK_B); return true;
                case 'c': doType(KeyEvent.VK_C); return true;
                case 'd': doType(KeyEvent.VK_D); return true;
                case 'e': doType(KeyEvent.VK_E); return true;
                case 'f': doType(KeyEvent.VK_F); return true;
                case 'g': doType(KeyEvent.VK_G); return true;
                case 'h': doType(KeyEvent.VK_H); return true;
                case 'i': doType(KeyEvent.VK_I); return true;
                case 'j': doType(KeyEvent.VK_J); return true;
                case 'k': doType(KeyEvent.VK_K); return true;
                case 'l': doType(KeyEvent.VK_L); return true;
                case 'm': doType(KeyEvent.VK_M); return true;
                case 'n': doType(KeyEvent.VK_N); return true;
                case 'o': doType(KeyEvent.VK_O); return true;
                case 'p': doType(KeyEvent.VK_P); return true;
                case 'q': doType(KeyEvent.VK_Q); return true;
                case 'r': doType(KeyEvent.VK_R); return true;
                case 's': doType(KeyEvent.VK_S); return true;
                case 't': doType(KeyEvent.VK_T); return true;
                case 'u': doType(KeyEvent.VK_U); return true;
                case 'v': doType(KeyEvent.VK_V); return true;
                case 'w': doType(KeyEvent.VK_W); return true;
                case 'x': doType(KeyEvent.VK_X); return true;
                case 'y': doType(KeyEvent.VK_Y); return true;
                case 'z': doType(KeyEvent.VK_Z); return true;
                case '0': doType(KeyEvent.VK_0); return true;
                case '1': doType(KeyEvent.VK_1); return true;
                case '2': doType(KeyEvent.VK_2); return true;
                case '3': doType(KeyEvent.VK_3); return true;
                case '4': doType(KeyEvent.VK_4); return true;
                case '5': doType(KeyEvent.VK_5); return true;
                case '6': doType(KeyEvent.VK_6); return true;
                case '7': doType(KeyEvent.VK_7); return true;
                case '8': doType(KeyEvent.VK_8); return true;
                case '9': doType(KeyEvent.VK_9); return true;
                case '+': doType(KeyEvent.VK_PLUS); return true;
                case '-': doType(KeyEvent.VK_MINUS); return true;
                case ',': doType(KeyEvent.VK_COMMA); return true;
                case '<': doType(KeyEvent.VK_LESS); return true;
                case '.': doType(KeyEvent.VK_PERIOD); return true;
                case '>': doType(KeyEvent.VK_GREATER); return true;
                case ' ': doType(KeyEvent.VK_SPACE); return true;
            }
        } catch (Exception ex){
        }
        return false;
    }

    /**
     * Presses the keys in order and releases them in reverse order. A call with a single int binds
     * to doType(int) instead, because Java prefers the non-varargs overload.
     */
    private void doType(int... keyCodes) {
        doType(keyCodes, 0, keyCodes.length);
    }

    /**
     * Taps one key, with writeDelay between press and release.
     */
    private void doType(int keyCode) {
        robot.keyPress(keyCode);
        writeDelayIfNeeded();
        robot.keyRelease(keyCode);
    }

    /**
     * Recursive: presses keyCodes[offset], handles the rest of the keys while it is held, then
     * releases it, so the keys nest. Example: Alt, N1, N4, N3 presses Alt, 1, 4, 3 and releases 3,
     * 4, 1, Alt. Returns false only for an empty range, which skips the delay after the innermost
     * key.
     */
    private boolean doType(int[] keyCodes, int offset, int length) {
        if (length == 0) {
            return false;
        }

        robot.keyPress(keyCodes[offset]);
        writeDelayIfNeeded();
        if (doType(keyCodes, offset + 1, length - 1)) {
            writeDelayIfNeeded();
        }
        robot.keyRelease(keyCodes[offset]);
        return true;
    }

    /**
     * An optional leading + or - followed by digits. An empty string or a bare sign also passes,
     * and string2Int turns it into 0. Length is not checked, so a number too large for int passes
     * here and then parses to 0.
     */
    private static boolean isIntString(String text) {
        String trimmed = text.trim();
        for (int i=0; i<trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (i == 0) {
                if (!Character.isDigit(c) && (c != '-')  && (c != '+')) {
                    return false;
                }
            } else {
                if (!Character.isDigit(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Requires a leading sign: +5 and -5 pass but 5 does not, which is how the move commands tell
     * a pixel offset from a percent. An empty string also passes.
     */
    private static boolean isRelativeIntString(String text) {
        String trimmed = text.trim();
        for (int i=0; i<trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (i == 0) {
                if ((c != '-') && (c != '+')) {
                    return false;
                }
            } else {
                if (!Character.isDigit(c)) {
                    return false;
                }
            }
        }
        return true;
    }

    //implementation for ScriptRunnerInterface


    @Override
    public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean success) {
        // Each ScriptRunnerInterface method forwards to the listener given to the constructor and
        // drops the call when there is none. Child runners share their parent's listener, so their
        // messages reach the same place.
        if (runner != null) {
            runner.stepExecutionStatus(scriptFilename, message, lineNo, success);
        }
    }

    @Override
    public void executionLogMessage(String scriptFilename, String message, int lineNo) {
        if (runner != null) {
            runner.executionLogMessage(scriptFilename, message, lineNo);
        }
    }

    @Override
    public void errorLogMessage(String scriptFilename, String message, int lineNo) {
        if (runner != null) {
            runner.errorLogMessage(scriptFilename, message, lineNo);
        }
    }

    @Override
    public void scriptStarted(String scriptFilename) {
        if (runner != null) {
            runner.scriptStarted(scriptFilename);
        }
    }

    @Override
    public void scriptCompleted(String scriptFilename) {
        if (runner != null) {
            runner.scriptCompleted(scriptFilename);
        }
    }

    @Override
    public void scriptFailed(String scriptFilename) {
        if (runner != null) {
            runner.scriptFailed(scriptFilename);
        }
    }

    @Override
    public void scriptStopped(String scriptFilename) {
        if (runner != null) {
            runner.scriptStopped(scriptFilename);
        }
    }

    /**
     * Replaces the first occurrence again and again, up to 1000 times, rescanning from the start
     * each time, so the replacement text is searched too. The loop ends when replaceString returns
     * the very same String object, which happens only when nothing was found.
     */
    private static String replaceAllStrings(String text, String find, String replace) {
        String tempText = text;
        for (int i=0; i<1000; i++) {
            String replacedText = replaceString(tempText, find, replace);
            if (replacedText == tempText) {
                return replacedText;
            } else {
                tempText = replacedText;
            }
        }
        return tempText;
    }

    /**
     * Example: ab{x}cd with find {x}, found at 2, gives toPos 4 and the result ab + replace + cd.
     */
    private static String replaceString(String text, String find, String replace) {
        int fromPos = text.indexOf(find);
        if (fromPos != -1) {
            int len = find.length();
            int toPos = fromPos + len - 1;
            return replaceString(text, replace, fromPos, toPos);
        }
        return text;
    }

    /**
     * toPos is inclusive; when it is the last index, secondPart stays empty.
     */
    private static String replaceString(String text, String replaceWith, int fromPos, int toPos) {
        String firstPart = text.substring(0, fromPos);
        String secondPart = "";
        if (text.length() > toPos + 1) {
            secondPart = text.substring(toPos + 1);
        }
        return firstPart + replaceWith + secondPart;
    }

    /**
     * Launches the program without waiting for it. True means the process started, not that it ran
     * well.
     */
    private boolean start(String directory, String command) {
        try {
            ProcessBuilder pb = new ProcessBuilder(command);
            // A blank directory leaves the new process in this process's working directory.
            if (directory != null && (!"".equals(directory.trim()))) {
                pb.directory(new File(directory));
            }
            // Its output is discarded and its input closed, so no pipe fills up or stays open.
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.start().getOutputStream().close();
            return true;
        } catch(Exception ex) {

        }
        return false;
    }

    /**
     * Opens the file with its default application. Only IOException becomes false; other
     * exceptions from Desktop reach the caller.
     */
    private boolean startFile(String path) {
        try {
            Desktop.getDesktop().open(new File(path));
            return true;
        } catch (IOException ex) {
        }
        return false;
    }

    /**
     * Opens the URL in the default browser. A malformed URI or a desktop without browse support
     * gives false.
     */
    private boolean startWeb(String pageUrl) {
        try {
            Desktop.getDesktop().browse(new URI(pageUrl));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Overload that uses the protect characters as child protect characters, with escapes off.
     */
    private static List<String> splitString(String text, char separator, char protectCharStart, char protectCharEnd, boolean emptyItems, boolean includesProtection) {
        return splitString(text, separator, protectCharStart, protectCharEnd, emptyItems, includesProtection, protectCharStart, protectCharEnd);
    }


    /**
     * Public overload with escapes selectable; the child protect characters equal the protect
     * characters.
     */
    public static List<String> splitString(String text, char separator, char protectCharStart, char protectCharEnd, boolean emptyItems, boolean includesProtection, boolean escapeCharacters) {
        return splitString(text, separator, protectCharStart, protectCharEnd, emptyItems, includesProtection, protectCharStart, protectCharEnd, escapeCharacters);
    }

    private static List<String> splitString(String text, char separator, char protectCharStart, char protectCharEnd, boolean emptyItems, boolean includesProtection, char childProtectCharStart, char childProtectCharEnd) {
        return splitString(text, separator, protectCharStart, protectCharEnd, emptyItems, includesProtection, childProtectCharStart, childProtectCharEnd, false);
    }

    /**
     * Splits text on the separator outside protected sections. When the start and end characters
     * are the same, as with quotes, each one toggles protection; when they differ, they nest by
     * counting. includesProtection keeps the protect characters in the items, and emptyItems keeps
     * the empty items between adjacent separators. Child protect characters also stop splitting
     * and are always kept.
     */
    private static List<String> splitString(String text, char separator, char protectCharStart, char protectCharEnd, boolean emptyItems, boolean includesProtection, char childProtectCharStart, char childProtectCharEnd, boolean escapeCharacters) {
        List<String> result = new ArrayList<String>();
        StringBuffer currText = new StringBuffer();
        int protect = 0;
        int childProtect = 0;
        boolean escaped = false;
        for (int i=0; i<text.length(); i++) {
            char c = text.charAt(i);
            // With escapes on, a backslash before the separator or a protect character yields that
            // character alone; before any other character both characters are kept. A trailing
            // backslash is dropped. Example: a\ b stays the single item a b, and C:\dir stays
            // C:\dir.
            if (escapeCharacters) {
                if (escaped) {
                    if ((c != separator) && (c != protectCharStart) && (c != protectCharEnd)) {
                        currText.append('\\');
                    }
                    currText.append(c);
                    escaped = false;
                    continue;
                } else  if (c == '\\') {
                    escaped = true;
                    continue;
                }
            }

            // Example with quotes, includesProtection false and emptyItems false: Set X "a b"
            // gives Set, X and a b, and runs of spaces give no empty items.
            if (protect == 0 && childProtect == 0 && (c == separator)) {
                if (currText.length() == 0) {
                    if (emptyItems) {
                        result.add(currText.toString());
                        currText = new StringBuffer();
                    }
                } else {
                    result.add(currText.toString());
                    currText = new StringBuffer();
                }
            } else if ((protectCharStart == protectCharEnd) && (c == protectCharStart) && childProtect == 0) {
                if (protect == 0) {
                    protect = 1;
                } else {
                    protect = 0;
                }
                if (includesProtection) {
                    currText.append(c);
                }
            } else if ((c == protectCharStart) && childProtect == 0) {
                protect ++;
                if (includesProtection) {
                    currText.append(c);
                }
            } else if ((c == protectCharEnd) && childProtect == 0) {
                // An unmatched end character does not push the count below zero.
                if (protect > 0) {
                    protect --;
                }
                if (includesProtection) {
                    currText.append(c);
                }
            } else if (c == childProtectCharStart) {
                childProtect ++;
                currText.append(c);
            } else if (c == childProtectCharEnd) {
                if (childProtect > 0) {
                    childProtect --;
                }
                currText.append(c);
            } else {
                currText.append(c);
            }
        }
        if (currText.length() == 0) {
            if (emptyItems) {
                result.add(currText.toString());
            }
        } else {
            result.add(currText.toString());
        }
        return result;
    }

	/**
	 * Parses a=1&b=2 into a table with trimmed keys and values. A part with no = or with more than
	 * one, such as u=a=b, is dropped, and null gives an empty table. Neither '=' nor '&' can
	 * appear inside a value.
	 */
	private static Properties parseSettings(String settings)
		{
		Properties p=new Properties();
		
		if (settings==null)
			return p;
		
		List<String> paramArray=splitString(settings,'&');
		
		for (int i=0; i<paramArray.size(); i++)
			{
			List<String> propArray=splitString(paramArray.get(i),'=');
			if (propArray.size()==2)
				{
				String key=propArray.get(0).trim();
				String value=propArray.get(1).trim();
				p.put(key,value);
				}
			}
		
		return p;
		}
	
	/**
	 * Replaces {key} with its value for each entry, matching case, by walking the keys and values
	 * enumerations together. Entries are visited in the table's unsorted internal order, so a
	 * value that contains another {name} is expanded only if that name comes later.
	 */
	private static String replaceParameters(String text, Properties parameters)
		{
		if (parameters==null)
			return text;
		
		Enumeration keys=parameters.keys();
		Enumeration values=parameters.elements();
		
		while (keys.hasMoreElements() && values.hasMoreElements())
			{
			String key=(String)keys.nextElement();
			String value=(String)values.nextElement();
			text=replaceAllStrings(text,"{"+key+"}",value);
			}
		
		return text;
		}

	public boolean isStop()
		{
		return stop;
		}

	/**
	 * Children are stopped first, so a child running this runner's Call sees the flag while this
	 * runner waits for it.
	 */
	public void setStop(boolean stop)
		{
		for (ScriptRunner sr: childScriptRunners)
			sr.setStop(stop);
		
		this.stop=stop;
		}

	/**
	 * Used by type to clear \r from the text before \r is used as the code marker.
	 */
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
	
	/**
	 * Takes a stable full capture and cuts it to the Region when all four region values are set.
	 * Find coordinates are then relative to the region's corner.
	 */
	public BufferedImage createScreenCapture()
		{
		BufferedImage fullRegion=createScreenCaptureFullRegion();
		
		if (regionX!=-1 && regionY!=-1 && regionWidth!=-1 && regionHeight!=-1)
			{
			return getSubimage(fullRegion,regionX,regionY,regionWidth,regionHeight);
			}
		else
			return fullRegion;
		}
	
	/**
	 * Example: with StableScreenDelay 250 and StableScreenTimeout 2000, capturing stops when two
	 * captures in a row agree, or after 8 captures, the last of which is returned even if the
	 * screen is still changing. A delay of 0 with a timeout above 0 allows up to 1000 captures,
	 * and a timeout of 0 returns the first capture.
	 */
	private BufferedImage createScreenCaptureFullRegion()
		{
		if (waitStableScreen)
			{
			BufferedImage lastCapture=null;
			int totalTime=0;
			
			for (int i=0; i<1000; i++)
				{
				BufferedImage capture=createFullScreenCapture();
				
				// The loop returns once two consecutive captures differ by less than MAX_PIXELS_DIFF
				// as measured by imageCompare at step 4. On the first pass there is no previous
				// capture to compare against.
				if (imageCompare(lastCapture,capture,4)<MAX_PIXELS_DIFF)
					return capture;
				
				lastCapture=capture;
				
				try	{ Thread.sleep(stableScreenDelay); } catch (InterruptedException e) {}
				
				totalTime+=stableScreenDelay;
				if (totalTime>=stableScreenTimeout)
					return capture;
				}
			}
		
		return createFullScreenCapture();
		}

	private BufferedImage createFullScreenCapture()
		{
		// fullScreenCaptureSize also updates startScreenX and startScreenY, so every full capture
		// refreshes the origin that mouseMove uses.
		Rectangle size=fullScreenCaptureSize();
		return robot.createScreenCapture(size);
		}
	
	/**
	 * Bounds of all screens taken as lying side by side: widths are summed, the height is the
	 * tallest one, and the origin is the smallest x and y, which is never above 0 because the
	 * rectangle starts at 0, 0. Example: screens at -1920, 0 sized 1920 by 1080 and at 0, 0 sized
	 * 2560 by 1440 give -1920, 0 sized 4480 by 1440.
	 */
	private Rectangle fullScreenCaptureSize()
		{
		// Reset first, so the fallback paths, which use the primary screen size at 0, 0, leave no
		// offset from an earlier call.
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
					allScreenBounds.width+=screenBounds.width;
					allScreenBounds.height=Math.max(allScreenBounds.height,screenBounds.height);
					allScreenBounds.x=Math.min(allScreenBounds.x,screenBounds.x);
					allScreenBounds.y=Math.min(allScreenBounds.y,screenBounds.y);
					}
			    
				startScreenX=(int)allScreenBounds.getX();
				startScreenY=(int)allScreenBounds.getY();
				
				return allScreenBounds;
			} catch (Exception e) { return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()); }
			}
		else
			return new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		}
	
	/**
	 * Paths resolve against the process's working directory. ImageIO.read returns null for a
	 * format it cannot read, which callers report as not found; only an exception clears
	 * loadedFilename.
	 */
	public BufferedImage loadImage(String filename)
		{
		try {
			loadedFilename=filename;
			File file=new File(filename);
			return ImageIO.read(file);
			} catch (Exception e)
				{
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

	/**
	 * Seconds. waitAndFindImage makes timeout * 4 attempts, so 0 makes every wait fail without
	 * searching.
	 */
	public void setTimeout(int timeout)
		{
		this.timeout=timeout;
		}

	public int getSensitivity()
		{
		return sensitivity;
		}

	/**
	 * No range check here, unlike the Sensitivity command. Values of 100 and above all behave like
	 * 100.
	 */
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
	
	/**
	 * Takes one of the MODE_ constants; verifyPixels treats any other value as tolerant.
	 */
	public void setMode(int mode)
		{
		this.mode=mode;
		}

	/**
	 * Failures are printed to standard output, not sent to the listener, and return false.
	 */
	public boolean savePngImage(BufferedImage image, String filepath)
		{	
		try { ImageIO.write(image,"png",new File(filepath)); return true;
		} catch (Exception e) { System.out.println("Failed to save image: "+e.toString()); return false; }
		}
	
	/**
	 * Weighted 3x3 average in which the centre counts 16 times and each neighbour once, which
	 * smooths noise while keeping the pixel itself dominant. Example: an inner pixel of 200 with
	 * all neighbours at 0 gives 3200 / 24 = 133; at a corner only three neighbours count, so the
	 * divisor is 19.
	 */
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
		
		return total/noValues;
		}
	
	/**
	 * Debug picture of the pairs on a light grey ground. The darker pixel of each pair is drawn in
	 * red and the brighter in blue, fading with list position so that the strongest pairs are
	 * brightest. Example: of 100 pairs, the 51st is drawn at 255 - 127 = 128.
	 */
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
	
	/**
	 * Renders the text in black on white, anti-aliased and sized to the string's bounds, to serve
	 * as a search template. Returns null for an unknown style. TextLayout rejects an empty string
	 * with an exception.
	 */
	public BufferedImage imageFromText(String fontName, int fontSize, String fontStyle, String text)
		{
		// A throwaway 10 by 10 image provides a graphics context for measuring before the real
		// size is known.
		BufferedImage imageToFind=new BufferedImage(10,10,BufferedImage.TYPE_INT_RGB);

		Graphics2D g2=imageToFind.createGraphics();
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
	        
		int style=0;
		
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
		// Example: 12 points at 96 dpi gives round(12 * 96 / 72) = 16 pixels.
		int actualSize=(int)Math.round(fontSize*screenRes/72.0);
		
		Font f=new Font(fontName,style,actualSize);
		FontRenderContext frc=g2.getFontRenderContext();
		TextLayout tl=new TextLayout(text,f,frc);
		FontMetrics fm=g2.getFontMetrics(f);
		Rectangle2D textSize=fm.getStringBounds(text,g2);
		
		int width=(int)textSize.getWidth();
		// The height drops the leading above and below and adds one pixel, and the baseline below
		// is shifted to match, which trims the template close to the glyphs.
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
	
	/**
	 * The public text helpers pass an empty script name and line -1 for their log messages.
	 */
	public boolean mouseMoveText(String fontName, int fontSize, String fontStyle, String text)
		{
		return waitMouseMoveText(fontName,fontSize,fontStyle,text,"",-1,false,true);
		}
	
	public boolean waitMouseMoveText(String fontName, int fontSize, String fontStyle, String text)
		{
		return waitMouseMoveText(fontName,fontSize,fontStyle,text,"",-1,true,true);
		}

	public boolean waitText(String fontName, int fontSize, String fontStyle, String text)
		{
		return waitMouseMoveText(fontName,fontSize,fontStyle,text,"",-1,true,false);
		}
	
	public Point findText(String fontName, int fontSize, String fontStyle, String text)
		{
		return findText(fontName,fontSize,fontStyle,text,"",-1);
		}
	
	/**
	 * Returns the top-left of the rendered text on a fresh capture, searched with MODE_TOLERANT
	 * whatever Mode is set.
	 */
	private Point findText(String fontName, int fontSize, String fontStyle, String text, String scriptFilename, int lineNo)
		{
		BufferedImage imageToFind=imageFromText(fontName,fontSize,fontStyle,text);
		if (imageToFind==null)
			{
			errorLogMessage(scriptFilename,"Invalid font style (plain, bold or italic)",lineNo);
			return null;
			}
		
		// Search for the text with MODE_TOLERANT, and make sure we set back to the original mode when we are done
		int currentMode=mode;
		// The original mode is restored on each return path below.
		mode=MODE_TOLERANT;
		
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
	
	/**
	 * Renders the text and then, depending on the two flags, waits for it and moves to it, only
	 * waits for it, or finds it once and moves to it. Mode is switched to MODE_TOLERANT for the
	 * search and restored on every return.
	 */
	private boolean waitMouseMoveText(String fontName, int fontSize, String fontStyle, String text, String scriptFilename, int lineNo, boolean wait, boolean moveTo)
		{
		BufferedImage imageToFind=imageFromText(fontName,fontSize,fontStyle,text);
		if (imageToFind==null)
			{
			errorLogMessage(scriptFilename,"Invalid font style (plain, bold or italic)",lineNo);
			return false;
			}
		
		// Search for the text with MODE_TOLERANT, and make sure we set back to the original mode when we are done
		int currentMode=mode;
		mode=MODE_TOLERANT;
		
		BufferedImage capture=createScreenCapture();
		if (wait)
			{
			if (moveTo)
				{
				// The public waitAndMoveToImage applies RelativePosition and resets it.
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
			
			double relativePosX=imageToFind.getWidth()*(moveRelativeX/100.0);
			double relativePosY=imageToFind.getHeight()*(moveRelativeY/100.0);
			lastX=(int)point.getX()+(int)relativePosX;
			lastY=(int)point.getY()+(int)relativePosY;
			parameters.put("CurrentX",Integer.toString(lastX));
			parameters.put("CurrentY",Integer.toString(lastY));
			mouseMove(lastX,lastY);
			moveRelativeX=50;
			moveRelativeY=50;
			}
		
		mode=currentMode;
		
		return true;
		}

	/**
	 * Public helper with an empty script name and line -1 for its log messages.
	 */
	public String readText(String relativeImageToFind, String fontName, int fontSize, String fontStyle, int deltaX, int deltaY, int width, int height, boolean wait, String charSet)
		{
		return readText(relativeImageToFind,fontName,fontSize,fontStyle,deltaX,deltaY,width,height,"",-1,wait,charSet);
		}

    public void setParameter(String name, String value) {
        parameters.put(name, value);
    }

    /**
     * Keeps a value the parameters already hold under that name.
     */
    public void setUnassignedParameter(String name, String value) {
        if (!parameters.containsKey(name)) {
            parameters.put(name, value);
        }
    }

    /**
     * Returns the field, not the ImageFolder parameter, so changing the parameter does not change
     * where Capture saves.
     */
    public String getImageFolder() {
        return imageFolder;
    }

    public boolean isMultiScreen() {
        return multiScreen;
    }

    private void writeDelayIfNeeded() {
        if (writeDelay > 0) {
            try { Thread.sleep(writeDelay); } catch (InterruptedException e) {}
        }
    }

    /**
     * Rounds to two decimals, so 98.4567 gives "98.46".
     */
    private static String double2String(double value) {
        return Double.toString(Math.round(value * 100.0) / 100.0);
    }

    /**
     * Decides by extension alone, ignoring case, whether a ManualTest, Begin or Display token is
     * shown as an image; the file need not exist.
     */
    public static boolean isImage(String text) {
        String lower = text.trim().toLowerCase();
        return lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".jpg");
    }

    /**
     * The commands that still run when only manual commands are run.
     */
    private static boolean isManualCommand(String command) {
        return "manualtest".equalsIgnoreCase(command) || "manualrecovery".equalsIgnoreCase(command)
                || "begin".equalsIgnoreCase(command) || "catch".equalsIgnoreCase(command)
                || "end".equalsIgnoreCase(command) || "display".equalsIgnoreCase(command);
    }

    /**
     * Counts the pixels that differ, checking every step:th pixel in both directions, and scales
     * the count by the step squared. A null image gives 1000000.
     */
    private long imageCompare(BufferedImage image1, BufferedImage image2, int step) {
        // Only the area both images share from their top-left corners is compared. Example: step 4
        // over two 1920 by 1080 images samples 480 by 270 pixels, and each difference counts 16.
        if (image1 == null || image2 == null) return 1000000L;

        long total = 0L;
        for (int y = 0; y < image1.getHeight() && y < image2.getHeight(); y += step) {
            for (int x = 0; x < image1.getWidth() && x < image2.getWidth(); x += step) {
                if (image1.getRGB(x, y) != image2.getRGB(x, y)) {
                    total++;
                }
            }
        }
        return total * step * step;
    }

    /**
     * Cuts the part of the capture that lies inside it. x and y must lie inside the capture.
     */
    private BufferedImage getSubimage(BufferedImage capture, int x, int y, int width, int height) {
        // Example: a 1920 wide capture with x 1900 and width 40 gives a cut 20 pixels wide.
        int startX = Math.max(0, x);
        int startY = Math.max(0, y);
        int w = Math.min(width, capture.getWidth() - startX);
        int h = Math.min(height, capture.getHeight() - startY);
        return capture.getSubimage(startX, startY, w, h);
    }

    /**
     * Percent match of the image with its top-left corner at x, y in the capture, 0 when it does
     * not match there. MODE_AUTO tries the fast mode and then the tolerant one, as findImage does.
     */
    private double verify(BufferedImage capture, BufferedImage image, int x, int y) {
        // The template's pairs are scored once at the given spot, without the reverse check, so
        // 100 is the highest result. Example: a score of 9850 gives 98.5.
        List<Derivative> derivatives = getDerivativesToVerify(image);
        long match = verifyPixels(x, y, derivatives, capture, mode == MODE_AUTO ? MODE_FAST : mode);
        if (match == 0 && mode == MODE_AUTO) {
            match = verifyPixels(x, y, derivatives, capture, MODE_TOLERANT);
        }
        return match / 100.0;
    }

    /**
     * The child reports to the same interface, and setStop reaches it until the caller removes it.
     */
    private ScriptRunner createChildScriptRunner() {
        // The constructor also replaces the shared Robot.
        ScriptRunner sr = new ScriptRunner(runner);
        childScriptRunners.add(sr);
        return sr;
    }

    /**
     * A copy of the capture with each match outlined in red.
     */
    private BufferedImage addFoundImageInfo(BufferedImage capture, List<Match> matches, int width, int height) {
        BufferedImage image = new BufferedImage(capture.getWidth(), capture.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(capture, 0, 0, null);
        g.setColor(Color.red);
        for (Match match : matches) {
            // Every rectangle has the template's size, because all the matches come from one
            // template.
            g.drawRect(match.getX(), match.getY(), width - 1, height - 1);
        }
        g.dispose();
        return image;
    }

    /**
     * Shows the instruction in the shared dialog and waits for the answer. The typed result is
     * stored under resultParameter when one is named. Closing the dialog fails the test, and Fail
     * All also stops the run.
     */
    public boolean manualTest(String instruction, String scriptFilename, int lineNo, String resultParameter) {
        // The result is cleared first, so an answer left over from an earlier test is not taken as
        // this one's.
        manualTestResult = MANUAL_TEST_RESULT_NONE;
        // The dialog is created once, with this runner passed to it, and every runner reuses it
        // until disposeManualTestDialog clears it.
        if (manualTestDialog == null) {
            manualTestDialog = new ManualTestDialog(this, true, true);
        }
        manualTestDialog.showDialog(instruction);
        // Polls every 100 ms. The loop also ends when the dialog is disposed or the run is
        // stopped, and both leave the result at NONE, which fails the test.
        while (manualTestResult == MANUAL_TEST_RESULT_NONE && manualTestDialog != null && !stop) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        if (resultParameter != null) {
            // The typed text is stored whether the test passed or failed.
            parameters.put(resultParameter, manualTestResultText);
        }
        if (manualTestResult != MANUAL_TEST_RESULT_PASSED) {
            errorLogMessage(scriptFilename, "Manual test failed", lineNo);
            return false;
        }
        return true;
    }

    @Override
    public void handlePassResponse(String result) {
        manualTestResultText = result;
        manualTestResult = MANUAL_TEST_RESULT_PASSED;
    }

    @Override
    public void handleFailResponse(String result) {
        manualTestResultText = result;
        manualTestResult = MANUAL_TEST_RESULT_FAILED;
    }

    /**
     * The answer and result are set before setStop, so the waiting manualTest sees a failed
     * answer.
     */
    @Override
    public void handleFailAllResponse(String result) {
        manualTestResultText = result;
        manualTestResult = MANUAL_TEST_RESULT_FAILED;
        setStop(true);
    }

    /**
     * Clearing the static field ends the wait in manualTest and makes the next manual test build a
     * new dialog.
     */
    @Override
    public void disposeManualTestDialog() {
        if (manualTestDialog != null) {
            manualTestDialog.disposeDialog();
            manualTestDialog = null;
        }
    }

    /**
     * Finds the image, then reads the characters of charSet in the area at deltaX, deltaY from
     * its top-left corner. Each character is rendered with imageFromText, cut to its ink with a
     * one pixel margin and matched at every place in the area at readTextSensitivity. The best
     * matches that do not overlap are read left to right, with a space where the gap between two
     * characters is at least as wide as a space. Returns null after logging an error.
     */
    public String readText(String relativeImageToFind, String fontName, int fontSize, String fontStyle, int deltaX, int deltaY, int width, int height, String scriptFilename, int lineNo, boolean wait, String charSet) {
        String chars = null;
        if ("num".equalsIgnoreCase(charSet)) chars = OCR_CHARS_NUM;
        else if ("hex".equalsIgnoreCase(charSet)) chars = OCR_CHARS_HEX;
        else if ("uuid".equalsIgnoreCase(charSet)) chars = OCR_CHARS_UUID;
        else if ("alphanum".equalsIgnoreCase(charSet)) chars = OCR_CHARS_ALPHANUM;
        else if ("lower".equalsIgnoreCase(charSet)) chars = OCR_CHARS_LOWER;
        else if ("upper".equalsIgnoreCase(charSet)) chars = OCR_CHARS_UPPER;
        else if ("email".equalsIgnoreCase(charSet)) chars = OCR_CHARS_EMAIL;
        // An unknown CharSet name fails before any search is made.
        if (chars == null) {
            errorLogMessage(scriptFilename, "Invalid CharSet (num, hex, uuid, alphanum, lower, upper or email)", lineNo);
            return null;
        }
        // The width of a rendered space is the gap that later counts as a word break.
        BufferedImage space = imageFromText(fontName, fontSize, fontStyle, " ");
        if (space == null) {
            errorLogMessage(scriptFilename, "Invalid font style (plain, bold or italic)", lineNo);
            return null;
        }
        BufferedImage imageToFind = loadImage(relativeImageToFind);
        if (imageToFind == null) {
            errorLogMessage(scriptFilename, "ImagePath not found", lineNo);
            return null;
        }
        BufferedImage capture = createScreenCapture();
        // The anchor is found with the current Mode and settings; only the character matching uses
        // readTextSensitivity.
        Point point = wait ? waitAndFindImage(timeout, capture, imageToFind) : findImage(capture, imageToFind);
        if (point == null) {
            errorLogMessage(scriptFilename, "Image not found", lineNo);
            return null;
        }
        if (wait) {
            // The wait searched later captures than this one
            capture = createScreenCapture();
        }
        // The area is cut from the capture in which the anchor was found and clipped to it.
        // Example: an anchor at 100, 50 with DeltaX 20, DeltaY 0, Width 200 and Height 30 reads
        // from 120, 50 to 320, 80.
        BufferedImage area = getSubimage(capture, (int) point.getX() + deltaX, (int) point.getY() + deltaY, width, height);

        // verifyPixels reads the sensitivity field, so it is swapped for readTextSensitivity while
        // characters are matched and restored afterwards.
        int currentSensitivity = sensitivity;
        sensitivity = readTextSensitivity;
        List<Match> candidates = new ArrayList<Match>();
        List<Character> candidateChars = new ArrayList<Character>();
        for (int i = 0; i < chars.length(); i++) {
            BufferedImage glyph = imageFromText(fontName, fontSize, fontStyle, chars.substring(i, i + 1));
            int minX = glyph.getWidth(), minY = glyph.getHeight(), maxX = -1, maxY = -1;
            for (int y = 0; y < glyph.getHeight(); y++) {
                for (int x = 0; x < glyph.getWidth(); x++) {
                    // Pixels darker than 160 count as ink, and their bounding box decides where
                    // the glyph is cut.
                    if (brightness(glyph.getRGB(x, y)) < 160) {
                        minX = Math.min(minX, x);
                        minY = Math.min(minY, y);
                        maxX = Math.max(maxX, x);
                        maxY = Math.max(maxY, y);
                    }
                }
            }
            // A character that renders without any ink is skipped.
            if (maxX < 0) {
                continue;
            }
            // Example: ink from x 2 to 6 gives a cut starting at x 1 and 7 pixels wide, with one
            // pixel of margin on each side.
            glyph = getSubimage(glyph, minX - 1, minY - 1, maxX - minX + 3, maxY - minY + 3);
            List<Derivative> derivatives = getDerivativesToVerify(glyph);
            // Every position where the whole glyph fits inside the area is tried, so a glyph
            // larger than the area is never found.
            for (int y = 0; y + glyph.getHeight() <= area.getHeight(); y++) {
                for (int x = 0; x + glyph.getWidth() <= area.getWidth(); x++) {
                    long match = verifyPixels(x, y, derivatives, area, MODE_TOLERANT);
                    if (match > 0) {
                        // Checked back as the double check does, so a character that holds the
                        // one on screen, as ',' holds '.', does not fit it
                        BufferedImage imageCut = area.getSubimage(x, y, glyph.getWidth(), glyph.getHeight());
                        long imageCutMatch = verifyPixels(0, 0, getDerivativesToVerify(imageCut), glyph, MODE_TOLERANT);
                        if (imageCutMatch == 0) {
                            continue;
                        }
                        // Each sample adds a little, so a larger character that matches about as
                        // well wins over a smaller one that fits inside it
                        candidates.add(new Match(x, y, glyph.getWidth(), glyph.getHeight(), match + imageCutMatch + 10 * derivatives.size()));
                        // candidateChars runs parallel to candidates, so the same index links a
                        // match to its character.
                        candidateChars.add(chars.charAt(i));
                    }
                }
            }
        }
        sensitivity = currentSensitivity;

        // Best score first; of equal scores the wider character
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < candidates.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, (a, b) -> {
            Match ma = candidates.get(a);
            Match mb = candidates.get(b);
            if (ma.getMatch() != mb.getMatch()) {
                return ma.getMatch() > mb.getMatch() ? -1 : 1;
            }
            return mb.getWidth() - ma.getWidth();
        });
        // Greedy choice: in score order, a candidate is kept unless it overlaps a kept one
        // horizontally. Only x is compared, so the area is read as a single line.
        List<Integer> chosen = new ArrayList<Integer>();
        for (int i : order) {
            Match m = candidates.get(i);
            boolean free = true;
            for (int j : chosen) {
                // Example: a kept match at x 10 and 8 wide blocks candidates that start before 16
                // and end after 10, so a match starting at x 16 is still free.
                Match c = candidates.get(j);
                // The one pixel margins of two neighbours may overlap
                if (m.getX() < c.getX() + c.getWidth() - 2 && c.getX() < m.getX() + m.getWidth() - 2) {
                    free = false;
                    break;
                }
            }
            if (free) {
                chosen.add(i);
            }
        }
        // The kept characters are put into reading order by x.
        Collections.sort(chosen, (a, b) -> candidates.get(a).getX() - candidates.get(b).getX());

        StringBuffer text = new StringBuffer();
        int lastEnd = -1;
        for (int i : chosen) {
            Match m = candidates.get(i);
            // Example: a previous match at x 10 and 8 wide ends at 17. A next one at x 25 gives 25
            // + 1 - 17 = 9, so with a space 5 pixels wide a space is added.
            if (lastEnd >= 0 && m.getX() + 1 - lastEnd >= space.getWidth()) {
                text.append(' ');
            }
            text.append(candidateChars.get(i));
            lastEnd = m.getX() + m.getWidth() - 1;
        }
        executionLogMessage(scriptFilename, "Read text: " + text, lineNo);
        return text.toString();
    }
}
