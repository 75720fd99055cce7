package veldavik;

/**
 * Interface used for reporting script execution progress and status.
 */

public interface ScriptRunnerInterface {
  
  /**
   * Set execution status for one step
   * @param scriptFilename Script filename including path (relative from veldaVik folder)
   * @param message Log message, command with parameters
   * @param lineNo Line no, -1 if no exact line no is available
   * @param passed true if step passed, failed if false     
   */
  public void stepExecutionStatus(String scriptFilename, String message, int lineNo, boolean passed);

  /**
   * Report an execution log message
   * @param scriptFilename Script filename including path (relative from veldaVik folder)
   * @param message Execution message
   * @param lineNo Line no, -1 if no exact line no is available
   */
  public void executionLogMessage(String scriptFilename, String message, int lineNo);
  
  /**
   * Report an error log message
   * @param scriptFilename Script filename including path (relative from veldaVik folder)
   * @param message Error message 
   * @param lineNo Line no, -1 if no exact line no is available
   */
  public void errorLogMessage(String scriptFilename, String message, int lineNo);

  /**
   * Script has been started
   * @param scriptFilename Script filename including path (relative from veldaVik folder)
   */
  public void scriptStarted(String scriptFilename);

  /**
   * Script has failed, containing at least one step that has failed
   * @param scriptFilename Script filename including path (relative from veldaVik folder)
   */
  public void scriptFailed(String scriptFilename);

  /**
   * Script has execution has been completed
   * @param scriptFilename Script filename including path (relative from veldaVik folder)
   */
  public void scriptCompleted(String scriptFilename);
  
  /**
   * Execution has been stopped
   * @param scriptFilename Script filename including path (relative from veldaVik folder)
   */
  public void scriptStopped(String scriptFilename);
}
