package com.tencent.gamecenter.wadl.dlapt;

import unnamed.WadlLog;
import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;

public class WadlTaskListenerBridge$7
  implements Runnable
{
  final WadlTaskListenerBridge this$0;

  public WadlTaskListenerBridge$7(WadlTaskListenerBridge paramWadlTaskListenerBridge)
  {
    this.this$0 = paramWadlTaskListenerBridge;
  }
  
  public void run()
  {
    // Forwarded and logged only when a callback exists. The app id is read after onTaskStarted
    // returns.
    if (WadlTaskListenerBridge.getListener(this.this$0) != null)
    {
      WadlTaskListenerBridge.getListener(this.this$0).onTaskStarted();
      WadlLog.info("WadlTaskListenerBridge", "##$onTaskStartedMainloop():" + WadlTaskListenerBridge.getListener(this.this$0).getAppId());
    }
  }
}
