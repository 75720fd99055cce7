package veldavik;

/**
 * Thrown by a fixture when a command fails. FitNesse stops the test on an exception whose class
 * name holds "StopTest".
 */
public class StopTestException extends Exception {
	public StopTestException(String message){
		super(message);
	}
}
