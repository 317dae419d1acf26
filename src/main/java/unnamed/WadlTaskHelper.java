/*
 * Decides whether a stored task's status still matches the device. It asks the app-install lookups
 * about the task's package and, for a downloaded task, compares its APK's versionCode with the
 * installed one. It is a single static method with no shared state, so it can be called in any
 * order.
 */
package unnamed;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.gamecenter.wadl.dlmgr.WadlTaskMgr;
import com.tencent.open.business.base.AppUtil;

/**
 * Checks a stored task against what is installed on the device.
 */
public class WadlTaskHelper
{
  /**
   * Returns 0 when the task is no longer valid: status 9 (installed) whose package is not
   * installed, or status 6 (downloaded) whose APK's versionCode is not newer than the installed
   * one (a versionCode of 0 is unknown and keeps the task). Otherwise returns status unchanged.
   */
  public static int checkStatus(int status, String packageName, String filePath)
  {
    BaseApplicationImpl context = BaseApplicationImpl.getApplication();
    if (status == 9)
    {
      if (!WadlTaskMgr.isAppInstalled(context, packageName)) {
        return 0;
      }
    }
    else if ((status == 6) && (WadlTaskMgr.isAppInstalled(context, packageName)))
    {
      int installedVersionCode = WadlTaskMgr.getAppVersionCode(context, packageName);
      // A non-positive installed versionCode is treated as unreadable, so the comparison is
      // skipped and the status survives; for example, installed 0 keeps status 6.
      if (installedVersionCode > 0)
      {
        int fileVersionCode = AppUtil.getApkVersionCode(filePath);
        // An equal version counts as stale: file 5 with installed 5 returns 0, while file 6 with
        // installed 5 keeps 6.
        if ((fileVersionCode > 0) && (fileVersionCode <= installedVersionCode)) {
          return 0;
        }
      }
    }
    return status;
  }
}
