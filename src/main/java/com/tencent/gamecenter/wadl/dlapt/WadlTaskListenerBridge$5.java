package com.tencent.gamecenter.wadl.dlapt;

import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge;

public class WadlTaskListenerBridge$5
  implements Runnable
{
  final WadlTaskListenerBridge this$0;

  public WadlTaskListenerBridge$5(WadlTaskListenerBridge paramWadlTaskListenerBridge)
  {
    this.this$0 = paramWadlTaskListenerBridge;
  }
  
  public void run()
  {
    // The pending state is only passed to the callback. Nothing is logged or reported.
    if (WadlTaskListenerBridge.getListener(this.this$0) != null) {
      WadlTaskListenerBridge.getListener(this.this$0).onTaskPending();
    }
  }
}
