/*
 * Holds one shared WadlTaskMgr, built with a null argument when the class loads.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlmgr.WadlTaskMgr;

public class TaskMgrHolder {
	public static WadlTaskMgr taskMgr = new WadlTaskMgr(null);
}
