/*
 * Orders WadlTask objects by ascending getTaskStatus(), so a task with a lower status value sorts
 * before one with a higher value.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.gamecenter.wadl.dlmgr.WadlTaskMgr;

import java.util.Comparator;

/**
 * Used to compare two WadlTask instances according to their priorities.
 */
public class TaskPriorityComparator
	implements Comparator
{
	final WadlTaskMgr	mgr;

	public TaskPriorityComparator(WadlTaskMgr mgr)
	{
		this.mgr = mgr;
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		// Both arguments must be WadlTask instances; anything else throws ClassCastException here.
		WadlTask task1 = (WadlTask)o1;
		WadlTask task2 = (WadlTask)o2;

		// Example: statuses 2 and 5 give -1, and 5 and 5 give 0.
		return (task1.getTaskStatus() < task2.getTaskStatus()) ? (-1) : ((task1.getTaskStatus() == task2.getTaskStatus()) ? 0 : 1);
	}
}
