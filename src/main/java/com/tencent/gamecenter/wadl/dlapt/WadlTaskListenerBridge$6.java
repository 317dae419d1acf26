package com.tencent.gamecenter.wadl.dlapt;

import com.tencent.hlyyb.downloader.DownloaderTask;
import com.tencent.qphone.base.util.QLog;

import unnamed.WadlLog;
import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;

public class WadlTaskListenerBridge$6
  implements Runnable
{
  final WadlTaskListenerBridge this$0;
  final DownloaderTask val$task;

  public WadlTaskListenerBridge$6(WadlTaskListenerBridge paramWadlTaskListenerBridge, DownloaderTask paramDownloaderTask)
  {
    this.this$0 = paramWadlTaskListenerBridge;
    this.val$task = paramDownloaderTask;
  }
  
  public void run()
  {
    if (WadlTaskListenerBridge.getListener(this.this$0) != null)
    {
      String str = WadlTaskListenerBridge.getListener(this.this$0).getAppId();
      int i = this.val$task.getPercentage();
      // only notify when the progress moved by at least one percent, or on completion
      if ((Math.abs(i - WadlTaskListenerBridge.getState(this.this$0)) >= 1) || (i == 100))
      {
        WadlTaskListenerBridge.getListener(this.this$0).onTaskReceived();
        // Stored only on notify, so later checks compare against the last notified value.
        WadlTaskListenerBridge.setState(this.this$0, i);
      }
      if (QLog.isColorLevel()) {
        WadlLog.info("WadlTaskListenerBridge", "##@onTaskReceivedMainloop(),appid:" + str + ":(" + this.val$task.getPercentage() + "%)");
      }
    }
  }
}
