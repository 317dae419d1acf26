/*
 * Passes the DownloaderTask's fail code to the bridge listener's onTaskFailed, and is skipped when
 * the bridge has no listener.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;
import com.tencent.hlyyb.downloader.DownloaderTask;

public class TaskFailedRunnable implements Runnable {

	public TaskFailedRunnable(WadlTaskListenerBridge wadlTaskListenerBridge, DownloaderTask task) {
		this.bridge = wadlTaskListenerBridge;
		this.task = task;
	}

	final WadlTaskListenerBridge bridge;
	final DownloaderTask task;

	@Override
	public void run() {
		if (WadlTaskListenerBridge.getListener(bridge) != null) {
			// 失败
			int errCode = task.getFailCode();
			WadlTaskListenerBridge.getListener(bridge).onTaskFailed(errCode);
		}
	}
}
