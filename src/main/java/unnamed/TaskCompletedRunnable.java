/*
 * Forwards a finished download to the bridge's listener, logs the listener's app id, and reports
 * the average speed with the bridge task's id and parameters through WadlReportManager.
 */
package unnamed;

import com.tencent.gamecenter.wadl.app.WadlReportManager;
import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;
import com.tencent.hlyyb.downloader.DownloaderTask;
import com.tencent.open.wadl.WLog;
import com.tencent.open.wadl.WadlReportInfo;

public class TaskCompletedRunnable implements Runnable {

	public TaskCompletedRunnable(WadlTaskListenerBridge wadlTaskListenerBridge, DownloaderTask task) {
		this.bridge = wadlTaskListenerBridge;
		this.task = task;
	}

	final WadlTaskListenerBridge bridge;
	final DownloaderTask task;

	@Override
	public void run() {
		// With no listener, nothing is notified, logged or reported.
		if (WadlTaskListenerBridge.getListener(bridge) != null) {
			WadlTaskListenerBridge.getListener(bridge).onTaskCompleted();
			WLog.info("WadlTaskListenerBridge", "##$onTaskCompletedMainloop():" + WadlTaskListenerBridge.getListener(bridge).getAppId());
			// Speed comes from the DownloaderTask passed in, while taskId and wadlParams come from
			// the bridge's own task.
			WadlReportInfo reportInfo = WadlReportInfo.obtain();
			reportInfo.setSpeed(String.valueOf(task.getAverageSpeed()));
			reportInfo.taskId = WadlTaskListenerBridge.getTask(bridge).taskId;
			reportInfo.wadlParams = WadlTaskListenerBridge.getTask(bridge).getWadlParams();
			WadlReportManager.report("202480", "27", reportInfo);
		}
	}
}
