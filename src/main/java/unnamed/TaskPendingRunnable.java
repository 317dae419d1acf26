/*
 * Calls onTaskPending on the bridge's listener and does nothing when getListener returns null.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;

public class TaskPendingRunnable implements Runnable {

	public TaskPendingRunnable(WadlTaskListenerBridge wadlTaskListenerBridge) {
		this.bridge = wadlTaskListenerBridge;
	}

	final WadlTaskListenerBridge bridge;

	@Override
	public void run() {
		if (WadlTaskListenerBridge.getListener(bridge) != null) {
			WadlTaskListenerBridge.getListener(bridge).onTaskPending();
		}
	}
}
