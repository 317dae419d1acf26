/*
 * Runnable run when a bridged download fails: it passes the captured DownloaderTask's fail code to
 * the listener, if set, then reports that code with the bridge task's id, params and size.
 */
package com.tencent.gamecenter.wadl.dlapt;

import com.tencent.hlyyb.downloader.DownloaderTask;

import unnamed.ReportParams;
import unnamed.WadlReport;
import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;

public class WadlTaskListenerBridge$3
  implements Runnable
{
  final WadlTaskListenerBridge this$0;
  final DownloaderTask val$task;

  public WadlTaskListenerBridge$3(WadlTaskListenerBridge paramWadlTaskListenerBridge, DownloaderTask paramDownloaderTask)
  {
    this.this$0 = paramWadlTaskListenerBridge;
    this.val$task = paramDownloaderTask;
  }
  
  public void run()
  {
    // The code is read once so the listener and the report get the same value.
    int i = this.val$task.getFailCode();
    if (WadlTaskListenerBridge.getListener(this.this$0) != null) {
      WadlTaskListenerBridge.getListener(this.this$0).onTaskFailed(i);
    }
    // Exceptions while building or sending the report are printed and swallowed; the listener call
    // above is outside this try.
    try
    {
      ReportParams localReportParams = ReportParams.create();
      localReportParams.setErrorCode(i);
      localReportParams.taskId = WadlTaskListenerBridge.getTask(this.this$0).taskId;
      localReportParams.wadlParams = WadlTaskListenerBridge.getTask(this.this$0).getWadlParams();
      localReportParams.fileSize = WadlTaskListenerBridge.getTask(this.this$0).downloadFileSize;
      WadlReport.reportDownload("202479", "28", localReportParams);
      return;
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }
}
