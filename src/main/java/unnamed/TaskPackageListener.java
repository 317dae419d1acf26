/*
 * Callback for package install and uninstall events, by package name.
 */
package unnamed;

public interface TaskPackageListener {

    public boolean onPackageInstalled(String pkgName);

    public boolean onPackageUninstalled(String pkgName);
}
