package com.tencent.gamecenter.wadl.dlapt;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.gamecenter.wadl.dlcom.WadlTaskListenerInterface;
import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.hlyyb.downloader.DownloaderTask;
import com.tencent.hlyyb.downloader.DownloaderTaskListener;
import com.tencent.open.wadl.WLog;

import unnamed.TaskCompletedRunnable;
import unnamed.TaskDetectedRunnable;
import unnamed.TaskFailedRunnable;
import unnamed.TaskPausedRunnable;
import unnamed.TaskPendingRunnable;
import unnamed.TaskReceivedRunnable;
import unnamed.TaskStartedRunnable;

/**
 * Receives Halley callbacks and posts each to a runnable. The WadlTask acts as both the listener
 * and the task.
 */
public class WadlTaskListenerBridge
  implements DownloaderTaskListener
{
  private int state;
  private WadlTaskListenerInterface listener;
  private WadlTask task;
  private Handler handler;
  // One background thread serves every bridge, so a new download leaves no thread behind.
  private static Handler threadHandler;

  /**
   * Static accessors let the runnables reach this bridge's private fields.
   */
  public static int getState(WadlTaskListenerBridge bridge)
  {
    return bridge.state;
  }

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
      if (threadHandler == null)
      {
        HandlerThread handlerThread = new HandlerThread("WadlTaskListenerBridge.Tread", 10);
        handlerThread.start();
        threadHandler = new Handler(handlerThread.getLooper());
      }
    }
    this.handler = threadHandler;
  }

  /**
   * Mainloop callbacks only post work. The Subloop callbacks are empty, so all handling lives in
   * the runnables.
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
}
