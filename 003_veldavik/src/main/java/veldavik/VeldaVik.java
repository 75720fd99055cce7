/*
 * Command-line entry point that hands its arguments to a ScriptRunner logging through a
 * ScriptLogger.
 */
package veldavik;

public class VeldaVik{
	public VeldaVik(String [] args){
		ScriptRunner scriptRunner = new ScriptRunner(new ScriptLogger());
		scriptRunner.runScript(args);
	}

	public static void main(String [] args){
		new VeldaVik(args);
	}
}
