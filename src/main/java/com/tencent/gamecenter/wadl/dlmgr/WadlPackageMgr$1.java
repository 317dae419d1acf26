/*
 * Runnable that installs a downloaded APK: installation runs only if the signature check returns
 * 0, and success notifies the remote service with status 2001. Any nonzero result sets the task to
 * status 14 with error 100, notifies status 2000 and reports the code; codes 50001 to 50003 also
 * delete the app's task.
 */
package com.tencent.gamecenter.wadl.dlmgr;

import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;

import unnamed.WadlLog;
import unnamed.WadlPackageMgr;
import unnamed.ReportParams;
import unnamed.WadlReport;
import unnamed.WadlTaskManager;

public class WadlPackageMgr$1
  implements Runnable
{
  final WadlPackageMgr this$0;
  final String val$appId;
  final String val$apkFile;
  final String val$signature;
  final WadlTask val$task;
  final ReportParams val$report;

  public WadlPackageMgr$1(WadlPackageMgr paramWadlPackageMgr, String paramString1, String paramString2, String paramString3, WadlTask paramWadlTask, ReportParams paramReportParams)
  {
    this.this$0 = paramWadlPackageMgr;
    this.val$appId = paramString1;
    this.val$apkFile = paramString2;
    this.val$signature = paramString3;
    this.val$task = paramWadlTask;
    this.val$report = paramReportParams;
  }
  
  public void run()
  {
    int i = WadlPackageMgr.checkSignature(this.this$0, this.val$appId, this.val$apkFile, this.val$signature);
    WadlLog.log("WadlPackageMgr", 9, "installApp appId=" + this.val$appId + ",apkFile=" + this.val$apkFile + ",checkSignResult=" + i);
    // A nonzero check result skips installPackage and becomes the failure code.
    if (i == 0) {
      i = WadlPackageMgr.installPackage(this.this$0, this.val$task.taskId, this.val$task.getWadlParams(), this.val$apkFile);
    }
    if (i == 0)
    {
      WadlRemoteService.getCurrentService().notifyTaskStatus(2001, this.val$task);
      return;
    }
    // Status and error code are set first so the notification below carries them.
    this.val$task.setTaskStatus(14);
    this.val$task.setErrCode(100);
    WadlRemoteService.getCurrentService().notifyTaskStatus(2000, this.val$task);
    this.val$report.errorCode = i;
    WadlReport.reportDownload("203645", "33", this.val$report);
    if ((i == 50001) || (i == 50002) || (i == 50003)) {
      WadlTaskManager.getInstance().deleteTask(this.val$appId);
    }
  }
}
