package veldavik;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Keeps track of execution status, test results and creates test reports.
 * Test history is maintained in a .csv file. 
 */
public class ScriptLogger implements ScriptRunnerInterface {
  /**
   * These formats are shared by all instances. SimpleDateFormat is not thread-safe, so they must
   * not be used from several threads at once.
   */
  private static SimpleDateFormat simpleDateTime  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private static SimpleDateFormat simpleDate  = new SimpleDateFormat("yyyy-MM-dd");
  private static SimpleDateFormat simpleTime  = new SimpleDateFormat("HH:mm:ss");
  /**
   * This stamp is used in file names, so it has no ':' characters.
   */
  private static SimpleDateFormat simpleReportDateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	
  /**
   * These paths are relative to the working directory. FileOutputStream does not create folders,
   * so "logs" must already exist. Write errors are dropped silently.
   */
  private static String executionLogFilename = "logs/execution_log.txt";
  private static String testLogFilename = "logs/test_log.txt";
  private static String testHistoryFilename = "logs/test_history.csv";
  /**
   * These totals grow across all scripts for the life of this logger. clearExecutionLog does not
   * reset them.
   */
  private int noPassed = 0;
  private int noFailed = 0;
  // A run without a script name is kept under the null key.
  private HashMap<String, Integer> scriptStartPassedValue = new HashMap<String, Integer>();
  private HashMap<String, Integer > scriptStartFailedValue = new HashMap<String, Integer>();
  private Date logHistoryDate = new Date();
  private List<String> executionLogFilenames = null;
  private List<String> executionLogMessages = null;
  private List<Boolean> executionLogStatus = null;
  private String reportFilename = null;
  /**
   * imageFolder is the file-system path images are written to. imageUrl is the href prefix
   * relative to the report file. The defaults line up because reports are written under "reports".
   */
  private String imageFolder = "reports/images";
  private String imageUrl = "images";

  /**
   * Constructor
   */
  public ScriptLogger() {
    executionLogFilenames = new ArrayList<String>();
    executionLogMessages = new ArrayList<String>();
    executionLogStatus = new ArrayList<Boolean>();
  }

  /**
   * Add execution status for a step
   */	
  public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed) {
    // used for test history statistics
	if(passed) {
      noPassed++;
	} else {
	  noFailed++;
	}
    // These three lists are parallel: index i in each describes one step. Every add or remove must
    // touch all three.
    this.executionLogMessages.add(message);
    this.executionLogFilenames.add(scriptFilename);
    this.executionLogStatus.add(passed);
  }
  
  /**
   * Add a message to execution log
   */
  public void executionLogMessage(String scriptFilename, String message, int lineNo) {
	executionLog(message);
  }
  
  /**
   * Add an error message to execution log
   */
  public void errorLogMessage(String scriptFilename, String message, int lineNo) {
	// -1 means no line number is known, so no suffix is added.
	if(lineNo == -1) {
	  executionLog(message);
	} else {
      executionLog(message + " in line: " + lineNo);
	}
  }
  
  /**
   * Script started to execute
   */
  public void scriptStarted(String scriptFilename) {
    // used for test history statistics
	if(scriptFilename != null && !"".equals(scriptFilename)) {
      testLog("Script \"" + scriptFilename + "\" started");
	} else {
      testLog("Script started");
	}
    // These snapshots of the running totals let logHistory report only this run's steps. For
    // example, if noPassed is 7 here and 12 at the end, the history row shows 5 passed. Steps of
    // scripts called during the run fall inside the same window, so they are counted too.
    this.scriptStartPassedValue.put(scriptFilename, noPassed);
    this.scriptStartFailedValue.put(scriptFilename, noFailed);

    // remove last test run from execution log
    for(int i=0;i<this.executionLogFilenames.size();i++) {
      String logFilename = this.executionLogFilenames.get(i);
      if(Objects.equals(logFilename, scriptFilename)) {
        this.executionLogFilenames.remove(i);
        this.executionLogMessages.remove(i);
        this.executionLogStatus.remove(i);
        i--;
      }
    }
  }

  /**
   * Script execution failed
   */
  public void scriptFailed(String scriptFilename) {
	if(scriptFilename != null && !"".equals(scriptFilename)) {
      testLog("Script \"" + scriptFilename + "\" failed");
	} else {
      testLog("Script failed");
	}
    // logHistory must run first. It sets logHistoryDate, and the report filename takes its
    // timestamp from that date, so the report and its history row share one time.
    logHistory(scriptFilename, this.noPassed, this.noFailed);
    createTestRunReport(scriptFilename);
  }

  /**
   * Script completed successfully
   */
  public void scriptCompleted(String scriptFilename) {
	if(scriptFilename != null && !"".equals(scriptFilename)) {
      testLog("Script \"" + scriptFilename + "\" completed");
	} else {
      testLog("Script completed");
	}
    logHistory(scriptFilename, this.noPassed, this.noFailed);
    createTestRunReport(scriptFilename);
  }

  /**
   * Script execution stopped
   */
  public void scriptStopped(String scriptFilename) {
	if(scriptFilename != null && !"".equals(scriptFilename)) {
      testLog("Script \"" + scriptFilename + "\" stopped");
	} else {
      testLog("Script stopped");
	}
    logHistory(scriptFilename, this.noPassed, this.noFailed);
    createTestRunReport(scriptFilename);
  }

  /**
   * Creates a log entry in execution log. Used to track script execution.  
   * @param message Log message
   */
  private void executionLog(String message) {
    log(executionLogFilename, message);
  }

  /**
   * Clear data in execution log. All data from previous test runs is removed.
   */
  public void clearExecutionLog() {
    // The report overload without lists reads these fields at call time, so it sees the newly
    // cleared lists.
    this.executionLogFilenames = new ArrayList<String>();
    this.executionLogMessages = new ArrayList<String>();
    this.executionLogStatus = new ArrayList<Boolean>();
  }
  
  /**
   * Creates a log entry in test log. Used for reporting test progress.  
   * @param message Log message
   */
  private void testLog(String message) {
    log(testLogFilename, message);
    // Test log entries are also copied into the execution log.
    executionLog(message);
  }

  /**
   * Creates a log entry in specified file. 
   * @param filename Log filename
   * @param message Log message.
   */
  private void log(String filename, String message) {
	// time and date stamp
    String currentDateString = simpleDateTime.format(new Date());
    String logMessage = currentDateString + "  " + message;
    writeLine(filename, logMessage, true);
  }
  
  /**
   * Log test completion to test history .csv file. Used for reporting passed/failed test steps.
   * 
   * @param scriptFilename Filename for the script 
   * @param noPassed Current total no of passed steps
   * @param noFailed Current total no of failed steps
   */
  private void logHistory(String scriptFilename, int noPassed, int noFailed) {
	// Blank names get no history row, and logHistoryDate is left unchanged.
	if(scriptFilename == null || "".equals(scriptFilename.trim())) {
		// error, no script path specified
		return;
	}
    this.logHistoryDate = new Date();
    // Only names that went through scriptStarted have an entry here. Any other non-blank name
    // makes get return null and intValue throw.
    int startNoPassed = this.scriptStartPassedValue.get(scriptFilename).intValue();
    int startNoFailed = this.scriptStartFailedValue.get(scriptFilename).intValue();
    int diffNoPassed = noPassed - startNoPassed;
    int diffNoFailed = noFailed - startNoFailed;

    String currentDateString = simpleDate.format(this.logHistoryDate);
    String currentTimeString = simpleTime.format(this.logHistoryDate);
    
    // One tab-separated row per finished run: the script, a yyyy-MM-dd date, an HH:mm:ss time and
    // this run's passed and failed counts.
    String logMessage = scriptFilename + "\t" + currentDateString + "\t" + currentTimeString + "\t" +
                        diffNoPassed + "\t" + diffNoFailed;

    File file = new File(testHistoryFilename);
    if(!file.exists() || file.length() == 0) {
      // These column names must match the keys loadTestHistory reads. The header is written only
      // when the file is missing or empty.
      String header = "Script\tDate\tTime\tPassed\tFailed";
      writeLine(testHistoryFilename, header, false);
    }
    writeLine(testHistoryFilename, logMessage, true);
  }

  /**
   * Adds a line to file. 
   * 
   * @param filename File to add line to
   * @param text Line of text, CRLF (\r\n) will be added automatically at the end
   * @param append If true text line is appended. If false a new file is created.
   */
  private void writeLine(String filename, String text, boolean append) {
    // Every line ends in CRLF. getBytes uses the platform's default charset.
    String logMessage = text + "\r\n";
    File file = new File(filename);
	try {
	  FileOutputStream o = new FileOutputStream(file, append);
	  o.write(logMessage.getBytes());
	  o.close();
	} catch(Exception e) {}
  }
  
  /**
   * Get date for the last test
   * @return Date object
   */
  public Date getLogHistoryDate() {
    return this.logHistoryDate;
  }

  /**
   * Create test report with screendumps for failed steps. Test history is used
   * to link to the reports of scripts called from this script.
   * Screendumps will be saved in the image folder ("reports/images" by default).
   * 
   * @param scriptPath Script path, used to create a unique report filename
   * @return true is report was successfully created
   */
  public boolean createTestRunReport(String scriptPath) {
    // The date is whatever logHistory last stored. If logHistory skipped a blank name, the
    // previous run's time is reused here.
    return createTestRunReport(scriptPath, this.executionLogFilenames, this.executionLogMessages, this.executionLogStatus, getLogHistoryDate());
  }		
  
  /**
   * Internal method to create test report. 
   */
  private boolean createTestRunReport(String scriptPath, List<String> executionLogFilenames, List<String> executionLogMessages, List<Boolean> executionLogStatus, Date logHistoryDate) {
	// no filename, could happen if a script has never been started
	if(scriptPath == null) {
      return false;
	}
	// create Date for report filename
	String currentDateTimeString = this.simpleReportDateTime.format(logHistoryDate);

	// Date and time in execution log are formatted to local data and time format in the generated report
    String currentDateString = this.simpleDate.format(logHistoryDate);
    String currentTimeString = this.simpleTime.format(logHistoryDate);
    
	// load test history from .csv file
	Hashtable<String, ScriptStat> testHistory = loadTestHistory();
	if(testHistory == null) {
	  return false;
	}
    // Default HTML content
    StringBuffer table = new StringBuffer();
    // Loop through all steps from execution log and create one table row for each step
    for(int row=0;row<executionLogMessages.size() && row<executionLogStatus.size() && row<executionLogFilenames.size();row++) {
      String filename = executionLogFilenames.get(row);
      // only create reports for the current script filename
      if(scriptPath.equals(filename)) {
        String message = executionLogMessages.get(row);
        Boolean passed = executionLogStatus.get(row);
        
        // use separator ' ' and quote '"'
        List<String> commandLine = splitString(message, ' ', '"', '"', false, false, true);
        String td;
        // create red for failed steps
        if(!passed) {
          td = "<td class=\"red\">";
        } else {
          td = "<td class=\"green\">";
        }
        String line = "";
        // parse each command parameter
        for(String param: commandLine) {
          // one space between each param
          if(line.length()>0) {
            line += " ";
          }
          // The lowercase copy is used only for the extension checks, image names and the history
          // lookup. copy still reads from the original param path.
          String trimmedParam = param.trim().toLowerCase();
          // check filename extension for image
          if(isImage(trimmedParam)) {
        	// make relative path
        	String imageFilename = getFilename(trimmedParam);
            // add image to report
            line += "<img src=\"" + imageUrl + "/" + imageFilename + "\"/>";
            // copy image to report
            copy(param, imageFolder + "/" + imageFilename);
          } else if(trimmedParam.endsWith(".txt")) {
        	// get filename without path
        	String scriptFilename = getFilename(trimmedParam).toLowerCase();
        	// find last test run for this script filename
            ScriptStat scriptStat = testHistory.get(scriptFilename);
            // script stat found
            if(scriptStat != null) {
               List<TestStat> testStatHistory = scriptStat.getTestStatHistory();
               // use last test run, if available
               if(testStatHistory != null && testStatHistory.size() > 0) {
                 // get last test run stat
                 TestStat testStat = testStatHistory.get(testStatHistory.size()-1);
                 // create datetime string to use in report link
                 // ":" not allowed in filenames (Windows)
                 String dateTime = testStat.getDate() + "_" + testStat.getTime().replace(':','-');
                 // create link to report for last test run
                 String link = getFilename(param.trim()) + "_" + dateTime + ".htm";
                 // create html
                 line += "<a href=\"" + link + "\"/>" + escapeHtml(param) + "</a>";
               } else {
                 //scriptStat found but no history, add filename within quotes
                 // Add filename within quotes, no report available for this script
                 line += "\"" + escapeHtml(param) + "\"";
               }
            } else {
            	// script stat is null, there is no test history for this script
              // Add filename within quotes, no report available for this script
              line += "\"" + escapeHtml(param) + "\"";
            }
          } else if(param.indexOf(' ')>=0) {
            // no image or test plan, add param within quotes if param contains" " separator
            line += "\"" + escapeHtml(param) + "\"";
          } else {
            // add param as it is. No reserved characters (","") 
            line += escapeHtml(param);
          }
        }
        table.append("<tr>");
        table.append(td + line + "</td>");
        // add execution status to report
        if(passed) {
          table.append(td + "Passed</td>");
        } else {
          // screen will be released soon, so we need to create a screen capture now
          BufferedImage capture = createScreenCapture();
          // build filename for screen capture
          String captureFilename = "screenshot_" + currentDateTimeString + ".png";
          // save screen capture in the image folder
          savePngImage(capture, imageFolder + "/" + captureFilename);
          // create html for screen capture
          String link = "<a href=\"" + imageUrl + "/" + captureFilename + "\"/>Screenshot</a>";
          table.append(td + "Failed<br>" + link + "</td>");
        }
        table.append("</tr>");
      }
    }
    // Use javascript in generated HTML to show date and time in local format on the client 
    String localDate = "<script type=\"text/javascript\">document.write(toLocalDate(\"" + currentDateString + "\"));</script>";
    String localTime = "<script type=\"text/javascript\">document.write(toLocalTime(\"" + currentTimeString + "\"));</script>";
    // get report filename
    String scriptFilename = getFilename(scriptPath);
    // load report template
    String template = loadTextFile("reports/test_run_template.htm");
    // Images copied earlier in this call stay in place even when the report is not written.
    if(template == null) {
      return false;
    }
    // Each replacement also scans text inserted by the ones before it. A step message containing
    // ID_REPORT_DATE or ID_REPORT_TIME would be replaced as well.
    String testRunReport = replaceAllStrings(template, "ID_REPORT_FILENAME", scriptFilename);
    testRunReport = replaceAllStrings(testRunReport, "ID_REPORT_TABLE_ROWS", table.toString());
    testRunReport = replaceAllStrings(testRunReport, "ID_REPORT_DATE", localDate);
    testRunReport = replaceAllStrings(testRunReport, "ID_REPORT_TIME", localTime);
    // create unique report filename
    reportFilename = "reports/" + scriptFilename + "_" + currentDateTimeString + ".htm";
    // save report file; a report that could not be saved has no filename
    if(!saveTextFile(reportFilename, testRunReport)) {
      reportFilename = null;
      return false;
    }
    return true;
  }
  /**
   * copy file
   */
  private static boolean copy(String from_name, String to_name) {
	try {
	  File from_file = new File(from_name);
	  File to_file = new File(to_name);

	  // check source file
	  if (!from_file.exists())
		return false;
	  // check source file
	  if (!from_file.isFile()) {
		return false;
	  	}
	  // check source file
	  if (!from_file.canRead()) {
		return false;
	  }

	  // copy the file.
	  FileInputStream from = null;
	  FileOutputStream to = null;
	  try {
		from = new FileInputStream(from_file);
		to = new FileOutputStream(to_file);
		// The destination is overwritten, not appended, and is copied in 4096-byte chunks.
		byte[] buffer = new byte[4096];
		int bytes_read;

		while ((bytes_read = from.read(buffer)) != -1)
		  to.write(buffer, 0, bytes_read); // write
		return true;
	  }
	  finally {
		if (from != null)
		  try {
			from.close();
		  }
		catch (IOException e) { ; }
		if (to != null)
		  try {
			to.close();
		  }
		catch (IOException e) { ; }
	  }
	}
	catch(Exception e) {
	  return false;
	}
  }

  /**
   * This method loads and returns all data from test history .csv file.
   */
  private Hashtable<String, ScriptStat> loadTestHistory() {
	try {
	  // create Hashtable to store test stats
      Hashtable<String, ScriptStat> testHistory = new Hashtable<String, ScriptStat>();			

      // Read one test stats line at a time from .csv file
	  CSVReader csvReader = new CSVReader(testHistoryFilename);
	  while(csvReader.hasNext()) {
	    Properties p = csvReader.next();
	    // read script, date and time values
	    String scriptPath = p.getProperty("Script", "");
	    String scriptFilename = getFilename(scriptPath);
	    String date = p.getProperty("Date", "");
	    String time = p.getProperty("Time", "");
	    // read passed and failed values
        int passed = Integer.parseInt(p.getProperty("Passed", "0"));
        int failed = Integer.parseInt(p.getProperty("Failed", "0"));
        // create test stat
        TestStat testStat = new TestStat(scriptPath, scriptFilename, date, time, passed, failed);
	    String scriptFilenameLower = scriptFilename.toLowerCase();
        // get test stat for this script
	    ScriptStat scriptStat = testHistory.get(scriptFilenameLower);
	    if(scriptStat == null) {
	      // first test run stat for this script, create new test stat
	      scriptStat = new ScriptStat(scriptFilename);
	      // The key is the lowercased name without its folder. Scripts with the same filename in
	      // different folders share one entry, and rows are added in file order, so the last one
	      // is the latest written.
	      testHistory.put(scriptFilenameLower, scriptStat);
	    }
	    // add this test run in test stat
	    scriptStat.addTestStat(testStat);			  
	  }			  
	  return testHistory;
	  } catch (Exception e) {
	    return null;
	  }
  }
  
  /**
   * Split a string in substrings
   * @param s Input string
   * @param delimiter Delimiter, substrings will be separated using this character
   * @param protectDelimiter Protect delimiters found within quotes
   * @param endProtectDelimiter Optionally use a different character to mark end of text that will be separated
   * @param addEmpty Add empty strings
   * @param addProtection Add quotes to output strings   
   * @return List with substrings 
   */
  private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection) {
    return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection, protectDelimiter, endProtectDelimiter);
  }

  /**
   * Split a string in substrings
   * @param s Input string
   * @param delimiter Delimiter, substrings will be separated using this character
   * @param protectDelimiter Protect delimiters found within quotes
   * @param endProtectDelimiter Optionally use a different character to mark end of text that will be separated
   * @param addEmpty Add empty strings
   * @param addProtection Add quotes to output strings
   * @param escapeProtector Treat '\' as an escape character 
   * @return List with substrings 
   */
  private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, boolean escapeProtector) {
    return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection, protectDelimiter, endProtectDelimiter, escapeProtector);
  }
  

  /**
   * Split a string in substrings with quotes
   * @param s Input string
   * @param delimiter Delimiter, substrings will be separated using this character
   * @param protectDelimiter Protect delimiters found within quotes
   * @param endProtectDelimiter Optionally use a different character to mark end of text that will be separated
   * @param addEmpty Add empty strings
   * @param addProtection Add quotes to output strings
   * @param subProtectDelimiter One additional sub quote type to allow text to split within() brackets
   * @param subEndProtectDelimiter
   * @return List with substrings 
   */
  private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, char subProtectDelimiter, char subEndProtectDelimiter) {
    return splitString(s, delimiter, protectDelimiter, endProtectDelimiter, addEmpty, addProtection, subProtectDelimiter, subEndProtectDelimiter, false);
  }
  
  /**
   * Split a string in substrings with quotes
   * @param s Input string
   * @param delimiter Delimiter, substrings will be separated using this character
   * @param protectDelimiter Protect delimiters found within quotes
   * @param endProtectDelimiter Optionally use a different character to mark end of text that will be separated
   * @param addEmpty Add empty strings
   * @param addProtection Add quotes to output strings
   * @param subProtectDelimiter One additional sub quote type to allow text to split within() brackets
   * @param subEndProtectDelimiter
   * @param escapeProtector Treat '\' as an escape character 
   * @return List with substrings 
   */
  private static List<String> splitString(String s, char delimiter, char protectDelimiter, char endProtectDelimiter, boolean addEmpty, boolean addProtection, char subProtectDelimiter, char subEndProtectDelimiter, boolean escapeProtector) {
    List<String> v = new ArrayList<String>();
    StringBuffer b = new StringBuffer();
    int isProtected = 0;
    int isSubProtected = 0;
    boolean escapeProtectorActive = false;
    // loop through all chars in string
    for(int i=0;i<s.length();i++) {
      char nextChar = s.charAt(i);
      // escape protector used? escape characters that needs to be escaped
      if(escapeProtector) {
        if(escapeProtectorActive) {
          // check if current char is separator
          if(nextChar != delimiter && nextChar != protectDelimiter && nextChar != endProtectDelimiter) {
            // current char is no separator, copy this escape protector
            b.append('\\');
          }
          // add this char
          b.append(nextChar);
          // continue current string
          escapeProtectorActive = false;
          continue;
        } else if(nextChar == '\\') {
          // add next character to current string without this escape protector
          escapeProtectorActive = true;
          continue;
        }
      }
      // not within a quoted string and char is delimiter 
      if(isProtected == 0 && isSubProtected == 0 && nextChar == delimiter) {
        // check if string is empty
        if(b.length() == 0) {
          // Consecutive delimiters yield empty tokens only when addEmpty is set. For example, "a
          // b" gives [a, b], or [a, "", b] with addEmpty.
          if(addEmpty) {
            v.add(b.toString());
            b = new StringBuffer();
          }
        } else {
          v.add(b.toString());
          b = new StringBuffer();
        }
      // same char is used for quotes (protectDelimiter = endProtectDelimiter)  
	  // toggle quote
      } else if(protectDelimiter == endProtectDelimiter && nextChar == protectDelimiter && isSubProtected == 0) {
        if(isProtected == 0) { 
          isProtected = 1;
        } else {
          isProtected = 0;
        }
        if(addProtection) {
          b.append(nextChar);
        }
      // open quote
      } else if(nextChar == protectDelimiter && isSubProtected == 0) {
        // With distinct open and close chars, nesting is counted. A close char at depth 0 is
        // ignored rather than going negative.
        isProtected ++;
        if(addProtection) {
        // add next character to current string
          b.append(nextChar);
        }
      // close quote
      } else if(nextChar == endProtectDelimiter && isSubProtected == 0) {
        if(isProtected > 0) {
          isProtected--;
        }
        if(addProtection) {
          // add next character to current string
          b.append(nextChar);
        } 
      // open sub quote
      } else if(nextChar == subProtectDelimiter) {
        isSubProtected++;
        // add next character to current string
        b.append(nextChar);
      // close sub quote
      } else if(nextChar == subEndProtectDelimiter) {
        if(isSubProtected > 0) {
          isSubProtected--;
        }
        // add next character to current string
        b.append(nextChar);
      } else {
        // add next character to current string
        b.append(nextChar);
      }
    }
    // add last substring
    if(b.length() == 0) {
      if(addEmpty) {
        v.add(b.toString());
      }
    } else {
      v.add(b.toString());
    }
    return v;
  }

  /**
   * Get filename from either a full or a relative path
   *  
   * @param path Full or relative path, or a single filename
   * @return filename without path
   */
  private static String getFilename(String path) {
	int i = dirSepIndex(path);
	if(i==-1) {
	  return path;
	}
	return path.substring(i+1);
  }

  /**
   * Escape &, < and > so that the text shows as it is in the report
   */
  private static String escapeHtml(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Find last directory separator "\\", "/" or ":"
   * @param path Path to check
   * @return directory separator index, -1 for no separator found
   */
  private static int dirSepIndex(String path) {
	// This scans from the end so the last separator wins. ':' counts as a separator, so
	// "C:run.txt" gives "run.txt".
	for(int i=path.length()-1;i>=0;i--) {
	  char ch = path.charAt(i);
	  if(ch == '\\' || ch == '/' || ch == ':') {
		return i;
	  }
	}
	return -1;
  }

  /**
   * Create screen capture
   */
  private BufferedImage createScreenCapture() {
	try {
      Robot robot = new Robot();
      return robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
	  } catch(Exception e) { return null; }
  }
	
  /**
   * Save screen capture to file
   */
  private boolean savePngImage(BufferedImage image, String filepath) {
    try {
      ImageIO.write(image, "png", new File(filepath));
      return true;
    } catch(Exception e) {
      System.out.println("Failed to save image: " + e.toString());
      return false;
    }
  }
  
  /**
   * Load text file
   */
  private static String loadTextFile(String filePath) {
    StringBuffer buf = new StringBuffer();
    try {
      // The template is read as UTF-8. Every line, including the last, ends up with a single '\n'.
      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF8"));
      String str;
      while ((str = in.readLine()) != null) {
	    buf.append(str);
	    buf.append('\n');
	  }
	  in.close();
	  return buf.toString();
    } catch(Exception e) {
      return null;
	}
  }
  
  /**
   * Replace all strings in text
   */
  private static String replaceAllStrings(String text, String from, String to) {
    String notReplaced = text;
    // 1000 replacements (to avoid endless loops)
    for(int i=0;i<1000;i++) {
      // replace a string
      String replaced = replaceString(notReplaced, from, to);
      // replaceString() will return the same string if no replacement was done
      // e.i. string was not found, no more replacements to do
      if(replaced == notReplaced) {
        // Reference comparison works because replaceString returns the same object when nothing
        // was found.
        return replaced;
      }
      // prepare for next replacement
      notReplaced = replaced;
    }
    // 1000 replacements will most probably not happen, just return result.
    return notReplaced;
  }

  /**
   * Save Text file
   */
  private boolean saveTextFile(String filename, String text) {
    if(text == null) {
   	  return false;
    }
    FileOutputStream o = null;
	try {
	  o = new FileOutputStream(filename, false);
      FileDescriptor fd = o.getFD();
	  // '\n' is turned into CRLF here, and the sync forces the bytes to disk before close.
	  o.write(addCarriageReturns(text).getBytes("UTF-8"));
	  o.flush();
	  fd.sync();
	} catch(Exception e) {
      return false;
	} finally {
	  try {if(o != null) o.close();} catch(Exception e) {}
    }
	return true;
  }

  /**
   * Replace string
   */
  private static String replaceString(String text, String from, String to) {
    // find start position of "from" string
    int fromPos = text.indexOf(from);
    // -1 if not found 
    if(fromPos != -1) {
      // find end position of "from" string     
      int len = from.length();
      // toPos is the inclusive index of the last matched char. For "abcXYd" with "XY", fromPos is
      // 3 and toPos is 4, so the text after the match starts at 5.
      int toPos = fromPos + len - 1;
      // return text with replaced string
      return replaceString(text, to, fromPos, toPos);
    }
    // text returned unchanged if no replacement was done 
    return text;
  }

  /**
   * Replace string
   */
  private static String replaceString(String text, String insert, int start, int end) {
    String firstPart = text.substring(0, start);
    String lastPart = "";
    // If the match ends at the last char, nothing follows it, and lastPart stays empty.
    if(text.length()>end+1) {
      lastPart = text.substring(end+1);
    }
    return firstPart + insert + lastPart;
  }

  /**
   * Add CRLF (\r\n) to text, replace any existing CRLF
   */
  private static String addCarriageReturns(String s) {
    StringBuffer buf = new StringBuffer();
    for(int i=0;i<s.length();i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\r':
          break;
        case '\n':
          buf.append("\r\n");
          break;
        default:
          buf.append(c);
      }
    }
    return buf.toString();
  }
  /**
   * Get report filename for an executed test
   * @return report filename
   */
  public String getReportFilename() {
    return this.reportFilename;
  }

  /**
   * Check filename extension for jpg, png or gif
   */
  private boolean isImage(String text) {
    // Callers pass lowercased text, so ".PNG" is matched as well.
    if(!text.endsWith(".png") && !text.endsWith(".gif") && !text.endsWith(".jpg")) {
      return false;
    }
    return true;
  }

  /**
   * Get image folder for image reports
   */
  public String getImageFolder() {
    return imageFolder;
  }

  /**
   * Set image folder for image reports.
   * Default "reports/images"
   */
  public void setImageFolder(String imageFolder) {
    this.imageFolder = imageFolder;
  }

  /**
   * Get image url
   */
  public String getImageUrl() {
    return imageUrl;
  }

  /**
   * Set image url for images relative generated report.
   * Default "images"
   */
  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }
}
