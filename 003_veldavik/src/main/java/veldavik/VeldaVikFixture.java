/*
 * Executes single script commands through a ScriptRunner that reports back to this object. Every
 * callback is ignored, so only the boolean returned by runScript matters, and a false result
 * becomes a StopTestException naming the command.
 */
package veldavik;

public class VeldaVikFixture implements ScriptRunnerInterface{
	private ScriptRunner scriptRunner;
	
	public VeldaVikFixture(){
		scriptRunner = new ScriptRunner(this);
	}
	
	public boolean execute(String command) throws StopTestException{	
		boolean result = scriptRunner.runScript(null, command, "");
		if (!result){
			// Throwing instead of returning false stops the calling test at the first failed
			// command.
			throw new StopTestException("Failed to execute: " + command);
		} else {
			return true;
		}
	}
	
	public void stepExecutionStatus(String project, String command, int lineNo, boolean result){
	}

	public void executionLogMessage(String project, String message, int lineNo){	
	}

	public void errorLogMessage(String project, String message, int lineNo){
	}

	public void scriptStarted(String project){
	}

	public void scriptFailed(String project) {
	}

	public void scriptCompleted(String project) {
	}

	public void scriptStopped(String project) {
	}
}
