package veldavik;

import java.util.ArrayList;
import java.util.List;

/**
 *  Representation of the pass/fail stats for a single script.
 *  Sorted by lowercase script filename.
 *
 */
public class ScriptStat implements Comparable<ScriptStat>
{
  private String scriptFilename;
  /**
   * Kept in step with scriptFilename by the constructor and the setter, because compareTo sorts on
   * it.
   */
  private String scriptFilenameLowercase; // Lowercase filename for sorting faster.
  private int noTestsPassed = 0;
  private int noTestsFailed = 0;
  private List<TestStat> testHistory = new ArrayList<TestStat>();
  private boolean latestTestPassed = false;
  
  public ScriptStat(String scriptFilename)
  {
    this.scriptFilename = scriptFilename;
    scriptFilenameLowercase = scriptFilename.toLowerCase();
  }

  public void addTestStat(TestStat testStat)
  {
    testHistory.add(testStat);
    // Any failure in a run counts the whole run as failed.
    if (testStat.getNoFailed() > 0)
    {
      noTestsFailed++;
      // latestTestPassed reflects only the most recently added run.
      latestTestPassed = false;
    }
    else
    {
      noTestsPassed++;
      latestTestPassed = true;
    }
  }
  
  public List<TestStat> getTestStatHistory()
  {
    // Returns the live list. Adding to it directly leaves the pass and fail counts unchanged.
    return testHistory;
  }

  /**
   *  Return the name of this script.
   */
  public String getScriptFilename()
  {
    return this.scriptFilename;
  }

  /**
   *  Set the name of this script.
   *
   *  @param scriptFilename Filename of the script.
   */
  public void setScriptFilename(String scriptFilename)
  {
    this.scriptFilename = scriptFilename;
    scriptFilenameLowercase = scriptFilename.toLowerCase();
  }

  /**
   *  Return the total number of tests.
   */
  public int getNoTests()
  {
    return noTestsPassed + noTestsFailed;
  }
  
  public int getNoTestsPassed()
  {
    return noTestsPassed;
  }
  
  public int getNoTestsFailed()
  {
    return noTestsFailed;
  }
  
  // Comparison function for comparing by lowercase script filename.
  public int compareTo(ScriptStat compareToScriptStat)
  {
    return getScriptFilenameLowercase().compareTo(compareToScriptStat.getScriptFilenameLowercase());
  }
  
  public boolean isLatestTestPassed()
  {
    return latestTestPassed;
  }

  public void setLatestTestPassed(boolean latestTestPassed)
  {
    this.latestTestPassed = latestTestPassed;
  }

  public String getScriptFilenameLowercase()
  {
    return scriptFilenameLowercase;
  }
}
