/*
 * Holds the single shared HalleyDownloadManager, created when this class loads.
 */
package unnamed;

class DownloadManagerHolder {

    public static HalleyDownloadManager instance = new HalleyDownloadManager();

}
