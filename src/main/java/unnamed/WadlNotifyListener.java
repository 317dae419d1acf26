/*
 * Three callbacks, one for each way a task can end, each given the task's WadlResult.
 */
package unnamed;

import cooperation.wadl.ipc.WadlResult;

/**
 * Told when a task ends, so its notification can go.
 */
public interface WadlNotifyListener {

    void onTaskDone(WadlResult wadlResult);

    void onTaskCancelled(WadlResult wadlResult);

    void onTaskFailed(WadlResult wadlResult);
}
