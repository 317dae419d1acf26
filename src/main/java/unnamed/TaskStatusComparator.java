/*
 * Orders WadlTask objects by ascending task status for sorting, returning -1, 0 or 1; the raw
 * compare casts both arguments to WadlTask, so any other element type throws ClassCastException.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

import java.util.Comparator;

class TaskStatusComparator
  implements Comparator
{
  final WadlTaskManager manager;

  TaskStatusComparator(WadlTaskManager paramWadlTaskManager)
  {
    manager = paramWadlTaskManager;
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareTask((WadlTask)o1, (WadlTask)o2);
  }

  public int compareTask(WadlTask task, WadlTask other)
  {
    int status = task.getTaskStatus();
    int otherStatus = other.getTaskStatus();
    if (status < otherStatus)
      return -1;
    if (status == otherStatus) {
      return 0;
    }

    return  1;
  }
}
