package com.tencent.gamecenter.wadl.dlapt;

import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;

public class WadlTaskListenerBridge$2
  implements Runnable
{
  final WadlTaskListenerBridge this$0;

  public WadlTaskListenerBridge$2(WadlTaskListenerBridge paramWadlTaskListenerBridge)
  {
    this.this$0 = paramWadlTaskListenerBridge;
  }
  
  public void run()
  {
    // When no callback is set, detection is dropped and not logged or reported.
    if (WadlTaskListenerBridge.getListener(this.this$0) != null) {
      WadlTaskListenerBridge.getListener(this.this$0).onTaskDetected();
    }
  }
}
