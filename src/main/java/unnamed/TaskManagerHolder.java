/*
 * Holds the WadlTaskManager singleton, built when this class is first initialized.
 */
package unnamed;

/**
 * 单例对象持有者
 */
class TaskManagerHolder {
    public static WadlTaskManager instance = new WadlTaskManager();
}
