package dravotra;

/**
 * A recorded mouse button press.
 */
public class MousePress
{
}
