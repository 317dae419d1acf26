/*
 * Runnable run when a bridged download completes: it notifies the bridge's listener, if one is
 * set, then sends a download report built from the captured DownloaderTask's average speed and the
 * bridge's own task id, params, size and file MD5.
 */
package com.tencent.gamecenter.wadl.dlapt;

import com.tencent.hlyyb.downloader.DownloaderTask;

import unnamed.WadlLog;
import unnamed.WadlPackageMgr;
import unnamed.ReportParams;
import unnamed.WadlReport;
import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;

public class WadlTaskListenerBridge$1
  implements Runnable
{
  final WadlTaskListenerBridge this$0;
  final DownloaderTask val$task;

  public WadlTaskListenerBridge$1(WadlTaskListenerBridge paramWadlTaskListenerBridge, DownloaderTask paramDownloaderTask)
  {
    this.this$0 = paramWadlTaskListenerBridge;
    this.val$task = paramDownloaderTask;
  }
  
  public void run()
  {
    // A missing listener only skips the callback and log; the report below is still sent.
    if (WadlTaskListenerBridge.getListener(this.this$0) != null)
    {
      WadlTaskListenerBridge.getListener(this.this$0).onTaskCompleted();
      WadlLog.info("WadlTaskListenerBridge", "##$onTaskCompletedMainloop():" + WadlTaskListenerBridge.getListener(this.this$0).getAppId());
    }
    ReportParams localReportParams = ReportParams.create();
    // The speed is added as the first extra and the MD5 as the second, so extras follow that
    // order.
    localReportParams.addExtra(String.valueOf(this.val$task.getAverageSpeed()));
    // Id, params and size come from the bridge's own task record, not from the captured
    // DownloaderTask.
    localReportParams.taskId = WadlTaskListenerBridge.getTask(this.this$0).taskId;
    localReportParams.wadlParams = WadlTaskListenerBridge.getTask(this.this$0).getWadlParams();
    localReportParams.fileSize = WadlTaskListenerBridge.getTask(this.this$0).downloadFileSize;
    localReportParams.addExtra(WadlPackageMgr.getFileMd5(WadlTaskListenerBridge.getTask(this.this$0).downloadFilePath));
    WadlReport.reportDownload("202480", "27", localReportParams);
  }
}
