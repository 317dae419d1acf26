/*
 * Calls onTaskStarted on the bridge's listener and then logs its app id; both steps are skipped
 * when there is no listener.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;
import com.tencent.open.wadl.WLog;

public class TaskStartedRunnable implements Runnable {

	public TaskStartedRunnable(WadlTaskListenerBridge wadlTaskListenerBridge) {
		this.bridge = wadlTaskListenerBridge;
	}

	final WadlTaskListenerBridge bridge;

	@Override
	public void run() {
		if (WadlTaskListenerBridge.getListener(bridge) != null) {
			WadlTaskListenerBridge.getListener(bridge).onTaskStarted();
			WLog.info("WadlTaskListenerBridge", "##$onTaskStartedMainloop():" + WadlTaskListenerBridge.getListener(bridge).getAppId());
		}
	}
}
