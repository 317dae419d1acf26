/*
 * Forwards download progress to the bridge listener, sending only changes of at least one percent
 * or completion.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;
import com.tencent.hlyyb.downloader.DownloaderTask;
import com.tencent.open.wadl.WLog;
import com.tencent.qphone.base.util.QLog;

public class TaskReceivedRunnable implements Runnable {

	public TaskReceivedRunnable(WadlTaskListenerBridge wadlTaskListenerBridge, DownloaderTask task) {
		this.bridge = wadlTaskListenerBridge;
		this.task = task;
	}

	final WadlTaskListenerBridge bridge;
	final DownloaderTask task;

	@Override
	public void run() {
		if (WadlTaskListenerBridge.getListener(bridge) != null) {
			String appId = WadlTaskListenerBridge.getListener(bridge).getAppId();
			// 下载中
			int precent = task.getPercentage();
			// The bridge state keeps the last percentage sent: with state 41, a reading of 41 is
			// skipped, while 42 notifies and stores 42. A reading of 100 always notifies, even
			// when it repeats.
			if (Math.abs(precent - WadlTaskListenerBridge.getState(bridge)) >= 1 || precent == 100) {
				WadlTaskListenerBridge.getListener(bridge).onTaskReceived();
				WadlTaskListenerBridge.setState(bridge, precent);
			}
			// Logging depends only on QLog.isColorLevel, not on whether the listener was notified.
			if (QLog.isColorLevel()) {
				WLog.info("WadlTaskListenerBridge", "##@onTaskReceivedMainloop()," + "appid:" + appId + ":(" + task.getPercentage() + "%)");
			}
		}
	}

}
