/*
 * Runnable that, when run, tells the bridge's current task info that its task has resumed, and
 * does nothing when no task info is set.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;

public class TaskResumeRunnable implements Runnable
{
    final WadlTaskListenerBridge bridge;

    public TaskResumeRunnable (WadlTaskListenerBridge bridge)
    {
        this.bridge = bridge;
    }
    @Override
    public void run()
    {
        if (WadlTaskListenerBridge.getTaskInfo(bridge) != null)
            WadlTaskListenerBridge.getTaskInfo(bridge).onResume();
    }
}
