package dravotra;

/**
 *  Dialog used for recording/capturing key and mouse events.
 *
 */
public class RecorderDialogNonWindows extends RecorderDialogBase
{
  /**
   *  Create the dialog.
   *
   *  @param  parent Parent editor window.
   */
  public RecorderDialogNonWindows(DravoTra parent)
  {
    // All behaviour comes from RecorderDialogBase. This subclass only passes the parent on.
    super(parent);
  }
}
