/*
 * Declares an empty public class with no fields or methods.
 */
package dravotra;

public class MouseScroll
{
}
