package dravotra;

/**
 * Receives what a dialog of the editor hands back.
 */
public interface ResponseInterface {
	public void closeDialog();

	public void recordedScript(String script);
}
