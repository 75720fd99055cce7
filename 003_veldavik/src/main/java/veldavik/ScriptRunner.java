package veldavik;
import java.awt.Robot;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ScriptRunner implements ScriptRunnerInterface, ManualResponseInterface {
    
    public static final int MODE_FAST = 0; // Speed in mind
    public static final int MODE_TOLERANT = 1; // Allow small imperfections
    public static final int MODE_TEXT = 2; // Allow some imperfections for text matching
    public static final int MODE_AUTO = 3; // Auto adjusting to the situation
    
    private static final int MANUAL_TEST_RESULT_NONE = 0;
    private static final int MANUAL_TEST_RESULT_PASSED = 1;
    private static final int MANUAL_TEST_RESULT_FAILED = 2;

    private static final int INITIAL_SENSITIVITY = 95;
    private static final int INITIAL_READ_TEXT_SENSITIVITY = 88;
    private static final long MAX_PIXELS_DIFF = 1000;
    private static final int MAX_DERIVATIVES = 5000;
    private static final long MAX_NO_MATCHES = 20;
    
    public static final String OCR_CHARS_NUM = "0123456789.,";
    public static final String OCR_CHARS_HEX = "0123456789abcdefABCDEF";
    public static final String OCR_CHARS_UUID = "0123456789abcdefABCDEF-";
    public static final String OCR_CHARS_ALPHANUM = "0123456789abcdefghijklmnopqrstuvwxyzåäöABCDEFGHIJKLMNOPQRSTUVWXYZÅÄÖ";
    public static final String OCR_CHARS_LOWER = "0123456789abcdefghijklmnopqrstuvwxyzåäö";
    public static final String OCR_CHARS_UPPER = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZÅÄÖ";
    public static final String OCR_CHARS_EMAIL = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ@_.";
    private static Robot robot = null;
    
    private int sensitivity = INITIAL_SENSITIVITY; // 100=the same, lower value=images can differ (%)
    private int readTextSensitivity = INITIAL_READ_TEXT_SENSITIVITY; // Readtext() minimum sensitivity

    
    private int timeout = 30; // Seconds to wait for the find operation
    private boolean waitStableScreen = true; // Wait a while before finding if the screen is changed
    private int stableScreenTimeout = 2000; // Milliseconds to wait for a stable screen
    private int stableScreenDelay = 250; // Milliseconds to sleep between the stable screen checks
    private int moveRelativeX = 50;
    private int moveRelativeY = 50;
    private String workingDirectory = null;
    private Properties parameters = new Properties();

    private int stepDelay = 0; // Milliseconds delay to do between steps/lines
    private boolean stopIfFailed = true; // Stop script if a line fails
    private ScriptRunnerInterface runner; // Interface to send messages to
    private int lastX = 0;
    private int lastY = 0;
    
    private int mode = MODE_AUTO;
    private boolean stop = false;
    private boolean unique = false;
    private boolean displayImageAnalysis = false;

    private int indexPosition = 0; // Position in ForEach
    private int iterations = 1000; // Number of iterations

    private List<SearchItem> searchItems = null; // Items to be searched for
    private int currentSearchItemIndex = 0;
    private boolean search2d = false;
    private boolean doubleCheck = true;
    private String loadedFilename = null;
    private List<ImprovedImage> improvedImages = new ArrayList<>();

    private boolean doctor = false;
    
    /**
     * The dialog and its result are static, so all runners, child runners included, share one
     * manual test state.
     */
    private static ManualTestDialog manualTestDialog = null; // The current active dialog (or NULL)
    private static int manualTestResult = MANUAL_TEST_RESULT_NONE; // MANUAL_TEST_RESULT_NONE, PASSED, FAILED
    private boolean manualRecovery = false;
    private boolean waitingForRecovery = false;
    private String beginInstruction = null; // Begin/Catch/End clause
    private String beginResultParameter = null;
    
    private boolean manualRun = false;
    
    private List<ScriptRunner> childScriptRunners = new ArrayList<>(); // List of child script runners

    private int writeDelay = 25; // Delay between typed keystrokes
    private boolean hasPerfectMatch = false; // True when the found image is a perfect match with no differences
    private boolean isMultithread = true;
    
    private boolean isWin = true;
    private boolean isOSX = false;

    private String imageFolder = "images"; // Points to the image folder

    /**
     * This decides whether the whole desktop or only the default screen is captured.
     */
    private boolean multiScreen = true; // True=All screens, false = Default screen/First screen
    
    private boolean animateCursor = false; // True=Animate cursor to position
    /**
     * A value of -1 means no search region has been set.
     */
    private int regionX = -1;
    private int regionY = -1;
    private int regionWidth = -1;
    private int regionHeight = -1;
    
    private int startScreenX = 0;
    private int startScreenY = 0;
    
    /**
     * The Robot is static, so every new runner replaces the one shared by all instances. If
     * creating it fails, the error is only logged and the field keeps its previous value, which
     * may be null.
     */
    public ScriptRunner(ScriptRunnerInterface runner) {
        this.runner = runner;
        setParameter("ImageFolder", getImageFolder());
        
        // The OS is detected by the prefix of os.name. A name that is neither Windows nor Mac OS X
        // leaves both flags false.
        String osName = System.getProperty("os.name");
        isWin = osName.startsWith("Windows");
        isOSX = osName.startsWith("Mac OS X");

        try {
            robot = new Robot();
        } catch (Exception e) {
            errorLogMessage("", "Script runner failed: " + e.getMessage(), -1);
        }
    }

    /**
     * The arguments form one ordered list. An optional leading ".csv" file or an iteration count
     * comes first, then script paths. In the count form, any argument containing '=' replaces the
     * parameters for the scripts after it.
     */
    public boolean runScript(String[] args) {
        // Sensitivities and improved images are reset at the start of each run so that values
        // changed by an earlier script do not carry over.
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
            // In CSV mode, each row runs every later argument as a script file. No iteration count
            // or '=' settings are read here. Any exception goes to the outer catch.
            if(args[0].toLowerCase().endsWith(".csv")) {
                // Get filename with parameters
                executionLogMessage("", "Settings parameter file: " + args[0], -1);
                CSVReader csvReader = new CSVReader(args[0]);
                while(csvReader.hasNext()) {
                    parameters = csvReader.next();
                    // Each CSV row is a complete new parameter set, so ImageFolder is restored for
                    // every row.
                    setUnassignedParameter("ImageFolder", getImageFolder());

                    for(int scriptNo = 1; scriptNo<args.length; scriptNo++) {
                        String scriptFilename = args[scriptNo];

                        // Read script from scriptFilename
                        scriptStarted(scriptFilename);
                        FileInputStream fstream = new FileInputStream(scriptFilename);
                        DataInputStream in = new DataInputStream(fstream);
                        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        String strLine;
                        int lineNo = 1;
                        // lineNo counts every physical line, blank and comment lines included, so
                        // reported numbers match the script file.
                        while ((strLine = br.readLine()) != null)   {
                            strLine = strLine.trim();

                            boolean passed = processLine(strLine, parameters, scriptFilename, lineNo);
                            // With stopIfFailed off, a failed line only reports its status and the
                            // script continues. The stop flag is checked after each line, so a
                            // stop takes effect between lines, never in the middle of one.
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
                    }
                }
                return true;
            }
            
            // Get number of iterations
            if(isIntString(args[0])) {
                noIterations = string2Int(args[0]);
                executionLogMessage("", "No iterations: " + noIterations, -1);
                firstScriptNo = 1;
            }

            for(int iteration = 0; iteration<noIterations; iteration++) {
                if(noIterations>1) {
                    executionLogMessage("", "Iteration: " + (iteration+1), -1);
                }

                for(int scriptNo = firstScriptNo; scriptNo<args.length; scriptNo++) {
                    String scriptFilename = args[scriptNo];
                    
                    // Settings arguments are parsed again on every iteration at the same position.
                    // Scripts listed before a setting therefore run with whatever parameters came
                    // before it.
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
                        // The whole parameter set is replaced, not merged, so values from an
                        // earlier setting argument are lost.
                        parameters = parseSettings(scriptFilename);
                        // Replacing the parameters drops ImageFolder. It is put back only when the
                        // new set does not define its own.
                        setUnassignedParameter("ImageFolder", getImageFolder());
                    }
                }
            }
            return true;
         } catch (Exception e) {
            //Catch exception if any
            scriptFailed(null);
            return false;
        }
    }
    
    /**
     * The script text is passed in memory and scriptFilename is used only for reporting. params is
     * either a ".csv" path, which runs the whole script once per row, or a settings string for
     * parseSettings.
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

                    // The script text is encoded and decoded as UTF-8 again for each row, so every
                    // row starts reading from the first line.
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
     * Blank and "//" lines are tested after parameter substitution, so a line whose parameters
     * expand to nothing, or to text starting with "//", is skipped and counts as passed. Any
     * exception while handling a line is logged with its line number and turned into a failed
     * line.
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
                if(!strReplacedLine.trim().equalsIgnoreCase("catch") ) {
                    // All other commands are skipped (waiting for recovery)
                    return true;
                }
            }
            
            boolean passed = processNonBlankLine(strReplacedLine, parameters, scriptFilename, lineNo);
            // A failure inside a Begin/Catch/End clause is reported as passed and never reaches
            // stepExecutionStatus. This keeps stopIfFailed from ending the script before recovery
            // can run.
            if(!passed && beginInstruction != null) {
                // We are in a Begin/Catch/End/ state, so wait for a possible CATCH or END command
                waitingForRecovery = true;
                return true;
            }
            runner.stepExecutionStatus(scriptFilename, strReplacedLine, lineNo, passed);
            return passed;
        } catch (Exception e) {
            errorLogMessage(scriptFilename, "Script failed: " + e.toString(), lineNo);
            return false;
        }
    }
}
