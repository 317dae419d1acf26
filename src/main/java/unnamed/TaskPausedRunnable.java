/*
 * Tells the bridge's listener its task paused and logs the listener's app id, skipping both when
 * there is no listener.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;
import com.tencent.open.wadl.WLog;

public class TaskPausedRunnable implements Runnable {

	public TaskPausedRunnable(WadlTaskListenerBridge wadlTaskListenerBridge) {
		this.bridge = wadlTaskListenerBridge;
	}

	final WadlTaskListenerBridge bridge;

	@Override
	public void run() {
		if (WadlTaskListenerBridge.getListener(bridge) != null) {
			// The app id is read before onTaskPaused, so the log shows the value held before the
			// callback ran.
			String appId = WadlTaskListenerBridge.getListener(bridge).getAppId();
			WadlTaskListenerBridge.getListener(bridge).onTaskPaused();
			WLog.info("WadlTaskListenerBridge", "##$onTaskPausedMainloop():" + appId);
		}
	}
}
