/*
 * Orders WadlTask objects by ascending task status, so lower status values sort first.
 */
package unnamed;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;

import java.util.Comparator;

class WadlTaskStatusComparator implements Comparator {

    final WadlTaskManager manager;

    WadlTaskStatusComparator(WadlTaskManager manager) {
        this.manager = manager;
    }

    @Override
    public int compare(Object obj, Object obj1) {
        return compareTaskStatus((WadlTask) obj, (WadlTask) obj1);
    }

    /**
     * Example: statuses 3 and 4 give -1, 4 and 3 give 1, and equal statuses give 0.
     */
    public int compareTaskStatus(WadlTask task1, WadlTask task2) {
        int status1 = task1.getTaskStatus();
        int status2 = task2.getTaskStatus();
        if (status1 < status2) {
            return -1;
        }
        return status1 != status2 ? 1 : 0;
    }
}
