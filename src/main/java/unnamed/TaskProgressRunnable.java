/*
 * Runnable that passes a downloader task's progress on to the bridge's task info. When task info
 * is present, it reads the task's percentage and fires onProgress only if that value is at least
 * one point away from the bridge's stored last percentage, or is 100. It then stores the new
 * value, and each run with task info also logs the url and percentage.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;
import com.tencent.hlyyb.downloader.DownloaderTask;
import com.tencent.open.wadl.WadlJsBridgeUtil;

public class TaskProgressRunnable implements Runnable
{
    final WadlTaskListenerBridge bridge;
    final DownloaderTask task;

    public TaskProgressRunnable(WadlTaskListenerBridge bridge, DownloaderTask task)
    {
        this.bridge = bridge;
        this.task   = task;
    }

    @Override
    public void run()
    {
        if (WadlTaskListenerBridge.getTaskInfo(bridge) != null)
        {
            String url = WadlTaskListenerBridge.getTaskInfo(bridge).getUrl();
            int newPercentage = task.getPercentage();
            // Example: last 40 and new 40 skips the callback, while new 41 fires it; a value of
            // 100 fires even when it equals the stored value.
            if (Math.abs(newPercentage - WadlTaskListenerBridge.getLastPercentage(bridge)) >= 1 || newPercentage == 100) {
                WadlTaskListenerBridge.getTaskInfo(bridge).onProgress();
                WadlTaskListenerBridge.setLastPercentage(bridge, newPercentage);
            }

            WadlJsBridgeUtil.logInfo("WadlTaskListenerBridge", "##@onTaskReceivedMainloop():" + url + ":(" + task.getPercentage() + "%)");
        }
    }
}
