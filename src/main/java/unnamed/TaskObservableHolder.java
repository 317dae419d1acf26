/*
 * Holds one shared WadlTaskObservable, built with a null argument when the class loads.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlcom.WadlTaskObservable;

public class TaskObservableHolder {
	public static WadlTaskObservable taskObservable = new WadlTaskObservable(null);
}
