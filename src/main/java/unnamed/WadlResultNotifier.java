/*
 * Broadcasts each WadlResult to every Observer registered on the one shared instance. setChanged
 * must come before notifyObservers or nothing is delivered.
 */
package unnamed;

import cooperation.wadl.ipc.WadlResult;

import java.util.Observable;

public class WadlResultNotifier
  extends Observable
{
  WadlResultNotifier() {}
  
  public static WadlResultNotifier getInstance()
  {
    return WadlResultNotifierHolder.instance;
  }
  
  public void dispatchResult(WadlResult result)
  {
    setChanged();
    notifyObservers(result);
  }
}
