/*
 * Holds the shared WadlResultNotifier, created when this class is first initialized.
 */
package unnamed;

class WadlResultNotifierHolder
{
  public static WadlResultNotifier instance = new WadlResultNotifier();
}
