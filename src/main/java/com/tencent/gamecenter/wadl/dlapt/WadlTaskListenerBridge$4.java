package com.tencent.gamecenter.wadl.dlapt;

import unnamed.WadlLog;
import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;

public class WadlTaskListenerBridge$4
  implements Runnable
{
  final WadlTaskListenerBridge this$0;

  public WadlTaskListenerBridge$4(WadlTaskListenerBridge paramWadlTaskListenerBridge)
  {
    this.this$0 = paramWadlTaskListenerBridge;
  }
  
  public void run()
  {
    if (WadlTaskListenerBridge.getListener(this.this$0) != null)
    {
      // The app id is taken before onTaskPaused, so the log shows the value from before the pause
      // is handled.
      String str = WadlTaskListenerBridge.getListener(this.this$0).getAppId();
      WadlTaskListenerBridge.getListener(this.this$0).onTaskPaused();
      WadlLog.info("WadlTaskListenerBridge", "##$onTaskPausedMainloop():" + str);
    }
  }
}
