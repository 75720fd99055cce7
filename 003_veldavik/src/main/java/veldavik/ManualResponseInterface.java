package veldavik;

/**
 * Receives the tester's answers from the ManualTestDialog.
 */
public interface ManualResponseInterface {
	public void handlePassResponse(String result);

	public void handleFailResponse(String result);

	public void handleFailAllResponse(String result);

	public void disposeManualTestDialog();
}
