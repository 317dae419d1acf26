/*
 * Adapts Halley downloader callbacks to a WadlTask. Each Mainloop callback wraps its event in a
 * runnable and posts it to one handler thread shared by all bridges, so listener calls leave the
 * downloader's thread and run one after another in posting order. The Subloop callbacks do
 * nothing, apart from a log line in onTaskStartedSubloop. Static accessors give the runnables the
 * bridge's state, listener and task. ReceivedRunnable keeps the last percentage it passed on in
 * state, so it can skip small progress steps.
 */
package com.tencent.gamecenter.wadl.dlapt;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.gamecenter.wadl.dlcom.WadlTaskListenerInterface;
import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.hlyyb.downloader.DownloaderTask;
import com.tencent.hlyyb.downloader.DownloaderTaskListener;
import com.tencent.open.wadl.WLog;
import com.tencent.qphone.base.util.QLog;

import unnamed.TaskCompletedRunnable;
import unnamed.TaskDetectedRunnable;
import unnamed.TaskFailedRunnable;
import unnamed.TaskPausedRunnable;
import unnamed.TaskPendingRunnable;
import unnamed.TaskReceivedRunnable;
import unnamed.TaskStartedRunnable;
import unnamed.WadlLog;

public class WadlTaskListenerBridge
  implements DownloaderTaskListener
{
  /**
   * Starts at 0; ReceivedRunnable compares each new percentage against it.
   */
  private int state;
  /**
   * The listener and the task are the same WadlTask object, set once in the constructor.
   */
  private WadlTaskListenerInterface listener;
  private WadlTask task;
  private Handler handler;
  // One background thread serves every bridge, so a new download leaves no thread behind.
  private static Handler threadHandler;

  /**
   * These static accessors are how the runnables reach the bridge's private fields.
   */
  public static int getState(WadlTaskListenerBridge bridge)
  {
    return bridge.state;
  }

  /**
   * Returns the value it just stored, so the call can sit inside an expression.
   */
  public static int setState(WadlTaskListenerBridge bridge, int state)
  {
    bridge.state = state;
    return state;
  }

  public static WadlTaskListenerInterface getListener(WadlTaskListenerBridge bridge)
  {
    return bridge.listener;
  }

  public static WadlTask getTask(WadlTaskListenerBridge bridge)
  {
    return bridge.task;
  }

  public WadlTaskListenerBridge(WadlTask wadlTask)
  {
    this.listener = wadlTask;
    this.task = wadlTask;
    // Callbacks are forwarded on a background thread that the first bridge starts.
    synchronized (WadlTaskListenerBridge.class)
    {
      // The check runs under the class lock, so bridges built at the same time still create only
      // one thread.
      if (threadHandler == null)
      {
        HandlerThread handlerThread = new HandlerThread("WadlTaskListenerBridge.Tread", 10);
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
      }
    }
    // Because the handler is shared, a slow listener call delays the events of every other
    // download.
    this.handler = threadHandler;
  }

  /**
   * The completed, failed and received runnables take the DownloaderTask; the others get only the
   * bridge.
   */
  public void onTaskCompletedMainloop(DownloaderTask downloaderTask)
  {
    TaskCompletedRunnable completedRunnable = new TaskCompletedRunnable(this, downloaderTask);
    this.handler.post(completedRunnable);
  }

  public void onTaskCompletedSubloop(DownloaderTask downloaderTask)
  {
  }

  public void onTaskDetectedMainloop(DownloaderTask downloaderTask)
  {
    WLog.info("WadlTaskListenerBridge", "##$onTaskDetectedMainloop()");
    TaskDetectedRunnable detectedRunnable = new TaskDetectedRunnable(this);
    this.handler.post(detectedRunnable);
  }

  public void onTaskDetectedSubloop(DownloaderTask downloaderTask)
  {
  }

  public void onTaskFailedMainloop(DownloaderTask downloaderTask)
  {
    // The URL is logged on the calling thread before the failure is handed on.
    WLog.info("WadlTaskListenerBridge", "##$onTaskFailedMainloop:" + downloaderTask.getUrl());
    TaskFailedRunnable failedRunnable = new TaskFailedRunnable(this, downloaderTask);
    this.handler.post(failedRunnable);
  }

  public void onTaskFailedSubloop(DownloaderTask downloaderTask)
  {
  }

  public void onTaskPausedMainloop(DownloaderTask downloaderTask)
  {
    TaskPausedRunnable pausedRunnable = new TaskPausedRunnable(this);
    this.handler.post(pausedRunnable);
  }

  public void onTaskPausedSubloop(DownloaderTask downloaderTask)
  {
  }

  public void onTaskPendingMainloop(DownloaderTask downloaderTask)
  {
    WLog.info("WadlTaskListenerBridge", "##$onTaskPendingMainloop()");
    TaskPendingRunnable pendingRunnable = new TaskPendingRunnable(this);
    this.handler.post(pendingRunnable);
  }

  public void onTaskReceivedMainloop(DownloaderTask downloaderTask)
  {
    TaskReceivedRunnable receivedRunnable = new TaskReceivedRunnable(this, downloaderTask);
    this.handler.post(receivedRunnable);
  }

  public void onTaskReceivedSubloop(DownloaderTask downloaderTask)
  {
  }

  public void onTaskStartedMainloop(DownloaderTask downloaderTask)
  {
    TaskStartedRunnable startedRunnable = new TaskStartedRunnable(this);
    this.handler.post(startedRunnable);
  }

  public void onTaskStartedSubloop(DownloaderTask downloaderTask)
  {
    WLog.info("WadlTaskListenerBridge", "##$onTaskStartedSubloop()");
  }

  /**
   * One runnable per Halley state, each passing it on to the bridge's listener.
   */
  public static class DetectedRunnable
    implements Runnable
  {
    final WadlTaskListenerBridge bridge;

    public DetectedRunnable(WadlTaskListenerBridge bridge)
    {
      this.bridge = bridge;
    }

    /**
     * With no listener the event is dropped silently. The same check guards every runnable below.
     */
    public void run()
    {
      if (WadlTaskListenerBridge.getListener(this.bridge) != null) {
        WadlTaskListenerBridge.getListener(this.bridge).onTaskDetected();
      }
    }
  }

  public static class PausedRunnable
    implements Runnable
  {
    final WadlTaskListenerBridge bridge;

    public PausedRunnable(WadlTaskListenerBridge bridge)
    {
      this.bridge = bridge;
    }

    public void run()
    {
      if (WadlTaskListenerBridge.getListener(this.bridge) != null)
      {
        // The app id is read first, then logged after the listener has handled the pause.
        String appId = WadlTaskListenerBridge.getListener(this.bridge).getAppId();
        WadlTaskListenerBridge.getListener(this.bridge).onTaskPaused();
        WadlLog.info("WadlTaskListenerBridge", "##$onTaskPausedMainloop():" + appId);
      }
    }
  }

  public static class PendingRunnable
    implements Runnable
  {
    final WadlTaskListenerBridge bridge;

    public PendingRunnable(WadlTaskListenerBridge bridge)
    {
      this.bridge = bridge;
    }

    public void run()
    {
      if (WadlTaskListenerBridge.getListener(this.bridge) != null) {
        WadlTaskListenerBridge.getListener(this.bridge).onTaskPending();
      }
    }
  }

  public static class ReceivedRunnable
    implements Runnable
  {
    final WadlTaskListenerBridge bridge;
    final DownloaderTask task;

    public ReceivedRunnable(WadlTaskListenerBridge bridge, DownloaderTask task)
    {
      this.bridge = bridge;
      this.task = task;
    }

    public void run()
    {
      if (WadlTaskListenerBridge.getListener(this.bridge) != null)
      {
        String appId = WadlTaskListenerBridge.getListener(this.bridge).getAppId();
        // Example: with state at 41, a reading of 41 is skipped, while 42 notifies and sets state
        // to 42. A reading of 100 notifies every time, even when state is already 100.
        int percentage = this.task.getPercentage();
        // only notify when the progress moved by at least one percent, or on completion
        if ((Math.abs(percentage - WadlTaskListenerBridge.getState(this.bridge)) >= 1) || (percentage == 100))
        {
          WadlTaskListenerBridge.getListener(this.bridge).onTaskReceived();
          WadlTaskListenerBridge.setState(this.bridge, percentage);
        }
        // At color level, the progress line is logged on every reading, whether or not the
        // listener was notified.
        if (QLog.isColorLevel()) {
          WadlLog.info("WadlTaskListenerBridge", "##@onTaskReceivedMainloop(),appid:" + appId + ":(" + this.task.getPercentage() + "%)");
        }
      }
    }
  }

  public static class StartedRunnable
    implements Runnable
  {
    final WadlTaskListenerBridge bridge;

    public StartedRunnable(WadlTaskListenerBridge bridge)
    {
      this.bridge = bridge;
    }

    public void run()
    {
      if (WadlTaskListenerBridge.getListener(this.bridge) != null)
      {
        WadlTaskListenerBridge.getListener(this.bridge).onTaskStarted();
        // The log comes after the listener call, with the app id read again at that point.
        WadlLog.info("WadlTaskListenerBridge", "##$onTaskStartedMainloop():" + WadlTaskListenerBridge.getListener(this.bridge).getAppId());
      }
    }
  }
}
