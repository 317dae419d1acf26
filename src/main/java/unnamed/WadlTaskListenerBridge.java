/*
 * Adapts downloader task events to a WadlTask. Each Mainloop callback posts a runnable to a
 * Handler; the runnable carries this bridge and, for some events, the DownloaderTask. Subloop
 * callbacks do no work, except that started logs once. The constructor uses the same WadlTask as
 * both callback and task, so WadlTask must implement WadlTaskCallback. Every bridge shares one
 * Handler thread, so posted events from all tasks run one at a time, in posting order, off the
 * caller's thread.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge$1;
import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge.DetectedRunnable;
import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge$3;
import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge.PausedRunnable;
import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge.PendingRunnable;
import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge.ReceivedRunnable;
import com.tencent.gamecenter.wadl.dlapt.WadlTaskListenerBridge.StartedRunnable;
import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.hlyyb.downloader.DownloaderTask;
import com.tencent.hlyyb.downloader.DownloaderTaskListener;

public class WadlTaskListenerBridge
  implements DownloaderTaskListener
{
  /**
   * Copy of the shared threadHandler, taken once in the constructor.
   */
  private Handler handler;
  // One background thread serves every bridge, so a new download leaves no thread behind.
  private static Handler threadHandler;
  private int status;
  private WadlTaskCallback callback;
  private WadlTask task;
  
  // Accessors used by the posted runnables
  public static int getStatus(WadlTaskListenerBridge bridge)
  {
    return bridge.status;
  }
  
  /**
   * Returns the value just stored, so a caller can assign and test in one expression.
   */
  public static int setStatus(WadlTaskListenerBridge bridge, int status)
  {
    bridge.status = status;
    return status;
  }
  
  public static WadlTask getTask(WadlTaskListenerBridge bridge)
  {
    return bridge.task;
  }
  
  public static WadlTaskCallback getCallback(WadlTaskListenerBridge bridge)
  {
    return bridge.callback;
  }
  
  public WadlTaskListenerBridge(WadlTask wadlTask)
  {
    this.callback = wadlTask;
    this.task = wadlTask;
    // Locking the class makes the null check and the creation one step. Constructors racing on
    // different threads therefore still start only one HandlerThread, created with priority 10.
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
  
  public void onTaskCompletedMainloop(DownloaderTask downloaderTask)
  {
    this.handler.post(new WadlTaskListenerBridge$1(this, downloaderTask));
  }
  
  /**
   * Subloop variants do nothing; only the Mainloop variants reach the handler thread.
   */
  public void onTaskCompletedSubloop(DownloaderTask downloaderTask) {}
  
  public void onTaskDetectedMainloop(DownloaderTask downloaderTask)
  {
    WadlLogger.debug("WadlTaskListenerBridge", "##$onTaskDetectedMainloop()");
    this.handler.post(new DetectedRunnable(this));
  }
  
  public void onTaskDetectedSubloop(DownloaderTask downloaderTask) {}
  
  public void onTaskFailedMainloop(DownloaderTask downloaderTask)
  {
    // The URL is logged on the calling thread, before the failure is handed to the handler thread.
    WadlLogger.debug("WadlTaskListenerBridge", "##$onTaskFailedMainloop:" + downloaderTask.getUrl());
    this.handler.post(new WadlTaskListenerBridge$3(this, downloaderTask));
  }
  
  public void onTaskFailedSubloop(DownloaderTask downloaderTask) {}
  
  public void onTaskPausedMainloop(DownloaderTask downloaderTask)
  {
    this.handler.post(new PausedRunnable(this));
  }
  
  public void onTaskPausedSubloop(DownloaderTask downloaderTask) {}
  
  public void onTaskPendingMainloop(DownloaderTask downloaderTask)
  {
    WadlLogger.debug("WadlTaskListenerBridge", "##$onTaskPendingMainloop()");
    this.handler.post(new PendingRunnable(this));
  }
  
  public void onTaskReceivedMainloop(DownloaderTask downloaderTask)
  {
    this.handler.post(new ReceivedRunnable(this, downloaderTask));
  }
  
  public void onTaskReceivedSubloop(DownloaderTask downloaderTask) {}
  
  public void onTaskStartedMainloop(DownloaderTask downloaderTask)
  {
    this.handler.post(new StartedRunnable(this));
  }
  
  public void onTaskStartedSubloop(DownloaderTask downloaderTask)
  {
    WadlLogger.debug("WadlTaskListenerBridge", "##$onTaskStartedSubloop()");
  }
}
