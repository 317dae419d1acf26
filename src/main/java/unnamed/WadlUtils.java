/*
 * Static helpers for the download module. They cover paths and file checks under the
 * external-storage download folder, process, storage and Wi-Fi checks, and handleRemoteCommand,
 * which turns a command Bundle into report events. handleRemoteCommand first resolves the app id
 * and looks the task up in WadlTaskManager. It then fills a WadlReportInfo and picks an operation
 * id and type for the command. Only when an id was chosen does it send the event to both report
 * managers.
 */
package unnamed;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.gamecenter.wadl.dlmgr.WadlPackageMgr;
import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.mobileqq.msf.sdk.AppNetConnInfo;
import com.tencent.open.wadl.WadlJsBridgeUtil;
import com.tencent.qphone.base.util.QLog;
import com.tencent.open.wadl.WadlReportInfo;

import cooperation.wadl.ipc.WadlParams;

import java.io.File;
import java.util.Iterator;

public class WadlUtils
{
  public static boolean fileExists(String path)
  {
    File localFile = new File(path);
    if (localFile != null) {
      return localFile.exists();
    }
    return false;
  }
  
  /**
   * Returns false for an empty path, a directory, a missing file or any exception; otherwise it
   * returns the result of delete.
   */
  public static boolean deleteFile(String path)
  {
    if (!TextUtils.isEmpty(path)) {
      try
      {
        File localFile = new File(path);
        if (!localFile.isFile()) {
          return false;
        }
        if (!localFile.exists()) {
          return false;
        }
        return localFile.delete();
      }
      catch (Exception localException)
      {
        return false;
      }
    }
    return false;
  }
  
  public static String getApkDownloadDir()
  {
    // Builds a path under the external storage root; the directory is not created here.
    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download" + "/com.tencent.gamecenter.wadl" + "/" + "dlapks";
  }
  
  public static String getResFilePath(String fileName)
  {
    return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download" + "/com.tencent.gamecenter.wadl" + "/" + "res" + "/" + fileName;
  }
  
  /**
   * Compares full process names exactly and scans the whole list without stopping at the first
   * match.
   */
  public static boolean isProcessRunning(String processName)
  {
    ActivityManager localActivityManager = (ActivityManager)BaseApplicationImpl.getApplication().getSystemService("activity");
    boolean bool = false;
    Iterator<ActivityManager.RunningAppProcessInfo> localIterator = localActivityManager.getRunningAppProcesses().iterator();
    while (localIterator.hasNext())
    {
      ActivityManager.RunningAppProcessInfo localRunningAppProcessInfo = localIterator.next();
      if (localRunningAppProcessInfo.processName.equals(processName)) {
        bool = true;
      }
    }
    return bool;
  }
  
  /**
   * Requires room for the package plus rate times its size. Index 1 of SdCardInfo.getStats() is
   * multiplied by 1024*1024 before the compare. For example, pkgSize 100,000,000 with rate 0.5
   * needs 150,000,000, so a stat of 200 (209,715,200) passes. The sum is computed in float, so
   * very large sizes are rounded.
   */
  public static boolean isSdCardEnough(long pkgSize, float rate)
  {
    long availSize = SdCardInfo.getStats()[1] * 1024L * 1024L;
    if (QLog.isColorLevel()) {
      QLog.d("WadlUtils", 4, "isSdCardEnough availSize=" + availSize + ",pkgSize=" + pkgSize + ",rate=" + rate);
    }
    if (availSize < pkgSize + pkgSize * rate) {
      return false;
    }
    return true;
  }
  
  /**
   * True only when both param objects exist and the task's file path is empty or no longer on
   * disk. The contents of wadlParams are never compared.
   */
  public static boolean needsRedownload(WadlParams wadlParams, WadlTask wadlTask)
  {
    WadlParams taskParams;
    if (wadlTask != null) {
      taskParams = wadlTask.getWadlParams();
    } else {
      taskParams = null;
    }
    return (wadlParams != null) && (taskParams != null) && ((TextUtils.isEmpty(wadlTask.downloadFilePath)) || (!fileExists(wadlTask.downloadFilePath)));
  }
  
  public static boolean isUnderWifiConnection()
  {
    // Starts as true, so a query that throws is treated as a Wi-Fi connection.
    boolean bool = true;
    try
    {
      bool = AppNetConnInfo.isWifiConn();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    WadlLogger.debug("WadlUtils", "##@isUnderWifiConnection():" + bool);
    return bool;
  }
  
  public static void handleRemoteCommand(Bundle bundle)
  {
    String cmd = bundle.getString("WADL.REMOTE_NOTIFY_CMD_NAME");
    String appId = bundle.getString("appId");
    String packageName = bundle.getString("packageName");
    // actionFrom is -1 when absent, which later leaves the task's own actionFrom unchanged.
    int actionFrom = bundle.getInt("actionFrom", -1);
    // An explicit appId wins; otherwise it is looked up from the package name. If it is still
    // empty, no task is searched and the task-dependent commands report nothing.
    if ((TextUtils.isEmpty(appId)) && (!TextUtils.isEmpty(packageName))) {
      appId = WadlJsBridgeUtil.getAppIdByPackageName(packageName);
    }
    WadlReportInfo localDownloadReportInfo = WadlReportInfo.obtain();
    localDownloadReportInfo.packageName = packageName;
    WadlTask localWadlTask = null;
    if (!TextUtils.isEmpty(appId))
    {
      localWadlTask = WadlTaskManager.getInstance().getTaskByAppId(appId);
      WadlLogger.debug("WadlUtils", "find wadltask=" + localWadlTask);
      if (localWadlTask != null)
      {
        WadlParams taskParams = localWadlTask.getWadlParams();
        localDownloadReportInfo.taskId = localWadlTask.taskId;
        localDownloadReportInfo.wadlParams = taskParams;
        if ((taskParams != null) && (!TextUtils.isEmpty(taskParams.packageName)))
        {
          // This package name only feeds the log line at the end; the report keeps the Bundle's
          // package.
          packageName = taskParams.packageName;
          if (actionFrom >= 0) {
            taskParams.actionFrom = actionFrom;
          }
        }
      }
      else
      {
        WadlLogger.warn("WadlUtils", "not find wadltask appId=" + appId);
      }
    }
    String operId = "";
    String operType = "";
    // For a download, the Bundle's params replace the task's params in the report. actionFrom 2 or
    // 1 is checked before appSourceType, so params with actionFrom 2 and appSourceType 4 report
    // 202470/21. A null or unmatched params object leaves operId empty.
    if (TextUtils.equals(cmd, "doDownloadAction"))
    {
      WadlParams downloadParams = bundle.getParcelable("download_wadl_params");
      if (downloadParams != null)
      {
        int paramsActionFrom = downloadParams.actionFrom;
        localDownloadReportInfo.wadlParams = downloadParams;
        if (paramsActionFrom == 2)
        {
          operId = "202470";
          operType = "21";
        }
        else if (paramsActionFrom == 1)
        {
          operId = "202471";
          operType = "21";
        }
        else if (downloadParams.appSourceType == 2)
        {
          operId = "202469";
          operType = "21";
        }
        else if (downloadParams.appSourceType == 12)
        {
          operId = "202528";
          operType = "21";
        }
        else if (downloadParams.appSourceType == 4)
        {
          operId = "202486";
          operType = "23";
        }
        // The caller frames are joined with no separator and cached under the resolved appId, or
        // else under the params' appId. A later download for the same id overwrites the entry.
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        StringBuilder localStringBuilder = new StringBuilder();
        // frame 0 is this method itself
        for (int j = 1; j < stackTrace.length; j++) {
          localStringBuilder.append(stackTrace[j].toString());
        }
        String paramsAppId = downloadParams.appId;
        if (!TextUtils.isEmpty(appId)) {
          StackTraceCache.cache.put(appId, localStringBuilder.toString());
        } else if (!TextUtils.isEmpty(paramsAppId)) {
          StackTraceCache.cache.put(paramsAppId, localStringBuilder.toString());
        }
      }
    }
    else if (TextUtils.equals(cmd, "doPauseAction"))
    {
      operType = "30";
      // Pause, resume and install each use actionFrom 4 to choose between their two ids.
      if (actionFrom == 4) {
        operId = "202473";
      } else {
        operId = "202472";
      }
    }
    else if (TextUtils.equals(cmd, "doResumeAction"))
    {
      operType = "23";
      if (actionFrom == 4) {
        operId = "202474";
      } else {
        operId = "202486";
      }
    }
    else if (TextUtils.equals(cmd, "doInstallAction"))
    {
      operType = "22";
      if (actionFrom == 4) {
        operId = "202487";
      } else {
        operId = "202488";
      }
    }
    else if (TextUtils.equals(cmd, "doDeleteAction"))
    {
      operId = "202476";
      operType = "31";
      if (localWadlTask != null) {
        // The delete report carries the task's status in errCode; without a task, errCode keeps
        // the value it had when obtained.
        localDownloadReportInfo.errCode = localWadlTask.taskStatus;
      }
    }
    else if (TextUtils.equals(cmd, "doUninstallAppCompleted"))
    {
      // Uninstall, install-completed and replaced events are reported only when a task was found
      // for the app id.
      if ((!TextUtils.isEmpty(appId)) && (localWadlTask != null))
      {
        operId = "202482";
        operType = "24";
      }
    }
    else if (TextUtils.equals(cmd, "doInstallAppCompleted"))
    {
      // Reported only for a task at status 6 whose downloaded APK version code matches; the APK's
      // file channel is attached to the report.
      if ((!TextUtils.isEmpty(appId)) && (localWadlTask != null) && (localWadlTask.taskStatus == 6) && (localWadlTask.isDownloadApkFileVersionCodeEqual()))
      {
        operId = "202483";
        operType = "26";
        localDownloadReportInfo.setFileChannel(WadlPackageMgr.getFileChannel(localWadlTask.downloadFilePath));
      }
    }
    else if ((TextUtils.equals(cmd, "doAppReplaced")) && (!TextUtils.isEmpty(appId)) && (localWadlTask != null))
    {
      operId = "202484";
      operType = "25";
    }
    // Unknown commands, and known ones whose conditions failed, leave operId empty and send
    // nothing.
    if (!TextUtils.isEmpty(operId))
    {
      WadlLogger.debug("WadlUtils", "reportEvent operId=" + operId + ",cmd=" + cmd + ",appId=" + appId + ",packageName=" + packageName);
      WadlReportManager.reportDownloadEvent(operId, operType, localDownloadReportInfo);
      com.tencent.gamecenter.wadl.app.WadlReportManager.report(operId, operType, localDownloadReportInfo);
    }
  }
}
