/*
 * Declares checks for whether a package is installed and whether it can be installed.
 */
package com.tencent.gamecenter.wadl.dlcom;

public abstract interface WadlTaskSysListenerInterface
{
  public abstract boolean isInstalled(String paramString);

  public abstract boolean canInstall(String paramString);
}
