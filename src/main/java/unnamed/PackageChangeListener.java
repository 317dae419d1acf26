/*
 * Contract for reacting to a package being installed or uninstalled; each callback returns a
 * boolean.
 */
package unnamed;

public abstract interface PackageChangeListener
{
  public abstract boolean onPackageInstalled(String packageName);
  
  public abstract boolean onPackageUninstalled(String packageName);
}
