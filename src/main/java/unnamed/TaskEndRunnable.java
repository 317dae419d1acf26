/*
 * Runnable that, when run, tells the bridge's current task info that its task has ended, and does
 * nothing when the bridge has no task info.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;

public class TaskEndRunnable implements Runnable
{
    final WadlTaskListenerBridge bridge;

    public TaskEndRunnable (WadlTaskListenerBridge bridge)
    {
        this.bridge = bridge;
    }
    @Override
    public void run()
    {
        if (WadlTaskListenerBridge.getTaskInfo(bridge) != null)
        {
            WadlTaskListenerBridge.getTaskInfo(bridge).onEnd();
        }
    }
}
