/*
 * Holds the single HalleyTaskManager returned by getInstance.
 */
package unnamed;

class HalleyTaskManagerHolder {
    public static HalleyTaskManager INSTANCE = new HalleyTaskManager();

}
