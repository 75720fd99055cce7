/*
 * Runs script commands as rows of a Fit column table: each row sets the public command field, and
 * run() executes it through a ScriptRunner that reports back to this object. An error reported by
 * the runner sets a flag that is never cleared. From then on, every later row returns "Failed"
 * without running and clears the recorded error.
 */
package veldavik;

import fit.ColumnFixture;

public class VeldaVikColumnFixture extends ColumnFixture implements ScriptRunnerInterface{
	private ScriptRunner scriptRunner;
	private boolean failAll = false;
	
	/**
	 * Public because Fit's ColumnFixture binds input columns to public fields by name.
	 */
	public String command = "";
	
	private String lastErrorLogMessage = "";
	private int lastErrorLineNo = 0;
	
	public VeldaVikColumnFixture(){
		scriptRunner = new ScriptRunner(this);
	}
	
	public String run() throws StopTestException{
		if (failAll){
			lastErrorLogMessage = "";
			lastErrorLineNo = 0;
			return "Failed";
		}
			
		boolean result = scriptRunner.runScript(null, command, "");
		if (!result){
			return "Failed";
		} else {
			return "Passed";
		}
	}
	
	public void stepExecutionStatus(String project, String command, int lineNo, boolean result){
	}

	public void executionLogMessage(String project, String message, int lineNo){	
	}

	public void errorLogMessage(String project, String message, int lineNo){
		lastErrorLogMessage = message;
		lastErrorLineNo = lineNo;
		// Sticky: nothing resets failAll, so one error fails every later row of this fixture.
		failAll = true;
	}

	public void scriptStarted(String project){
	}

	public void scriptFailed(String project) {
	}

	public void scriptCompleted(String project) {
	}

	public void scriptStopped(String project) {
	}
	
	public String errorMessage(){
		return lastErrorLogMessage;
	}
	
	public int errorLineNo(){
		return lastErrorLineNo;
	}
}
