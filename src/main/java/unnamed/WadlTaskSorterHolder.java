/*
 * Holds one shared WadlTaskManager, created when this class initializes.
 */
package unnamed;

class WadlTaskSorterHolder {

    public static WadlTaskManager manager = new WadlTaskManager();

}
