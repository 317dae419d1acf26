/*
 * Clients bind to get the WadlServiceStub binder, which is built around this service. The static
 * accessors and do* methods let that stub and WadlServiceHandler reach the private callback list,
 * the handler and the private methods. Commands to clients fan out in broadcastRemoteCommand,
 * while sendReverseActionCommand only posts message 1 to the service thread. The constructor also
 * schedules message 3 after timeoutMillis, and stopDownloadService and onDestroy remove it. The
 * static instance lets other classes, such as WadlReportManager, reach the live service through
 * getInstance.
 */
package com.tencent.gamecenter.wadl.ipc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.mobileqq.pluginsdk.PluginService;
import com.tencent.qphone.base.util.QLog;

import cooperation.wadl.ipc.IWadlService;
import cooperation.wadl.ipc.IWadlServiceCallBack;
import cooperation.wadl.ipc.WadlParams;

import unnamed.HalleyTaskManager;
import unnamed.NetUtil;
import unnamed.WadlLogger;
import unnamed.WadlNotificationMgr;
import unnamed.WadlRemoteHandler;
import unnamed.WadlServiceHandler;
import unnamed.WadlServiceStub;
import unnamed.WadlUtils;

/**
 * Plugin service that sends commands to registered remote callbacks and passes incoming commands
 * to remoteHandler. Its handler runs on a dedicated HandlerThread, not the main thread.
 */
public class WadlRemoteService extends PluginService
{
  /**
   * Holds the most recently constructed service, assigned in the constructor. Until then
   * getInstance returns null, and WadlReportManager's calls through it throw inside their try
   * blocks, so the report is dropped.
   */
  private static WadlRemoteService instance;
  /**
   * Delay in milliseconds before the constructor's message 3 is delivered: 10000 ms, or 10
   * seconds.
   */
  private final long timeoutMillis = 10000L;
  /**
   * The same stub is returned by every onBind call, so all clients share one binder.
   */
  private IWadlService.Stub binder = new WadlServiceStub(this);
  /**
   * Registered client callbacks. Every beginBroadcast on it is matched by a finishBroadcast in
   * broadcastRemoteCommand, including when that method throws.
   */
  private RemoteCallbackList<IWadlServiceCallBack> callbacks;
  /**
   * Bound to the looper of the dedicated HandlerThread, so its messages run off the main thread.
   */
  private Handler handler;
  private WadlRemoteHandler remoteHandler;

  // Accessors used by the handler and binder classes
  public static Handler getHandler(WadlRemoteService service) {
    return service.handler;
  }

  public static RemoteCallbackList getCallbackList(WadlRemoteService service) {
    return service.callbacks;
  }

  public static void doStopDownloadService(WadlRemoteService service) {
    service.stopDownloadService();
  }

  public static void doSendAsynRemoteCommandMessage(WadlRemoteService service, Bundle bundle) {
    service.sendAsynRemoteCommandMessage(bundle);
  }

  public static boolean checkUnfinishedTaskFlag(WadlRemoteService service) {
    return service.hasUnfinishedTaskFlag();
  }

  public static void doSendHeartBeatMessage(WadlRemoteService service) {
    service.sendHeartBeatMessage();
  }

  public static void doDispatchRemoteCommandMessage(WadlRemoteService service, Bundle bundle) {
    service.dispatchRemoteCommandMessage(bundle);
  }

  /**
   * Order matters here. The thread is started before getLooper is called, and the handler exists
   * before the delayed message is queued. remoteHandler is also assigned before that message can
   * be delivered.
   */
  public WadlRemoteService()
  {

    WadlLogger.d( "WadlRemoteService", "----------WadlRemoteService is going to start... -----------");

    this.callbacks = new RemoteCallbackList();
    // Priority 0 is the platform's default thread priority.
    HandlerThread localHandlerThread = new HandlerThread("WadlRemoteService.Thread", 0);
    localHandlerThread.start();
    this.handler = new WadlServiceHandler(this, localHandlerThread.getLooper());
    // Set before the task manager starts, because restarted tasks report through getInstance.
    instance = this;
    this.remoteHandler = new WadlRemoteHandler();
    // This delayed message 3 stays queued unless stopDownloadService or onDestroy removes it
    // first.
    this.handler.sendEmptyMessageDelayed(3, timeoutMillis);

    WadlLogger.d( "WadlRemoteService", "----------WadlRemoteService started successfull!-----------");
  }




  /**
   * Reports false both when the named process is not running and when the check throws.
   */
  public boolean isToolActive()
  {
    boolean retValue = false;
    try {
      retValue = WadlUtils.isProcessRunning("com.tencent.mobileqq:tool");
    } catch (Exception ex) {
      WadlLogger.d( "WadlRemoteService", "istoolActive:", ex);
    }
    if( QLog.isColorLevel())
      WadlLogger.d("WadlRemoteService", "istoolActive:"+retValue);
    return retValue;
  }

  /**
   * Does nothing unless the network is connected, so when offline the pending message 3 stays
   * queued. When online, it tells clients to stop monitoring and drops message 3. It then kills
   * the process only if HalleyTaskManager.hasIncompleteTask returns false.
   */
  private void stopDownloadService()
  {
    try {
      if (NetUtil.isNetworkConnected(BaseApplicationImpl.getApplication())) {
        if(QLog.isColorLevel()){
          WadlLogger.d( "WadlRemoteService", "stopDownloadService:");
        }

        notifyToolStopMonitor();

        this.handler.removeMessages(3);

        if (!HalleyTaskManager.getInstance().hasIncompleteTask()) {
          exitProcess();
          return;
        } else {
          return;
        }
      }
    }
    catch (Exception e){
      // Any failure, including one from the broadcast, is only printed and the service keeps
      // running.
      e.printStackTrace();
    }
  }

  /**
   * The heartbeat tells listeners whether remoteHandler still has an active download.
   */
  private void sendHeartBeatMessage(){
    if(QLog.isColorLevel()){
      WadlLogger.d( "WadlRemoteService", "##@sendHeartBeatMessage()");
    }
    Bundle bundle = new Bundle();
    // The flag is read at send time, so each heartbeat carries the current state.
    bundle.putBoolean("WADL_UNFINISHED_RUNING_TASK_FLAG", hasUnfinishedTaskFlag());

    broadcastRemoteCommand("WADL.REVERSE_HEART_CMD",bundle);
  }

  private void notifyToolStopMonitor(){
    if(QLog.isColorLevel())
      WadlLogger.d( "WadlRemoteService", "##@notifyTOOLProcessStopMonitor() ");

    Bundle bundle = new Bundle();
    // The stop command always carries false, whatever remoteHandler reports.
    bundle.putBoolean("WADL_UNFINISHED_RUNING_TASK_FLAG",false);
    broadcastRemoteCommand("WADL.REVERSE_STOP_MONITOR_CMD",bundle);
  }

  public void notifyToolStartMonitor(){
    if(QLog.isColorLevel())
      WadlLogger.d( "WadlRemoteService", "##@notifyTOOLProcessStartMonitor()");

    Bundle bundle = new Bundle();
    // The start command always carries true.
    bundle.putBoolean("WADL_UNFINISHED_RUNING_TASK_FLAG", true);
    broadcastRemoteCommand("WADL.REVERSE_START_MONITOR_CMD",bundle);
  }

  /**
   * Killing its own pid ends the whole process, including the service thread, from a new thread
   * rather than the caller's.
   */
  private void exitProcess()
  {
    Thread localThread = new Thread()
    {
      public void run()
      {
        WadlLogger.d("WadlRemoteService", "##@exitProcess:WADL");
        android.os.Process.killProcess(android.os.Process.myPid());
      }
    };
    localThread.start();
  }

  private boolean hasUnfinishedTaskFlag() {
    return remoteHandler.hasActiveDownload();
  }

  /**
   * The command name comes from the bundle's REMOTE_CMD key, and the same bundle is forwarded as
   * the payload. If the key is absent, getString yields null and callbacks receive a null command.
   */
  private void sendAsynRemoteCommandMessage(Bundle bundle) {
    if(QLog.isColorLevel()){
      WadlLogger.d( "WadlRemoteService", "##@sendAsynRemoteCommandMessage");
    }
    String cmd = bundle.getString("REMOTE_CMD");
    broadcastRemoteCommand(cmd,bundle);
  }

  /**
   * cmd is read only for logging; remoteHandler receives the whole bundle.
   */
  private void dispatchRemoteCommandMessage(Bundle bundle) {
    String cmd = bundle.getString("WADL.REMOTE_NOTIFY_CMD_NAME");
    if (QLog.isColorLevel()) {
      WadlLogger.d( "WadlRemoteService", "##@disPatchRemoteCommandMessage: " + cmd);
    }

    remoteHandler.handleRemoteNotify(bundle);
  }

  /**
   * Never creates a service. It only logs when none has been constructed yet and returns null.
   */
  public static WadlRemoteService getInstance() {
    if (instance == null)
      WadlLogger.d( "WadlRemoteService", "##@WadlRemoteService state is error!!!, No currServicefound!");
    return instance;
  }

  public IBinder onBind(Intent intent)
  {
    WadlLogger.d("WadlRemoteService", "##@WadlRemoteService is Binded");
    return binder;
  }

  /**
   * kill() unregisters every callback. Removing with null clears all pending messages, including
   * the delayed message 3, and the service thread then ends.
   */
  public void onDestroy() {
    WadlLogger.d("WadlRemoteService", "##@-------------------WadlRemoteService is Destroyed !-----------");

    this.callbacks.kill();
    this.handler.removeCallbacksAndMessages(null);
    this.handler.getLooper().quit();

    WadlNotificationMgr.cancelAllNotifications();
    
    super.onDestroy();
  }

  /**
   * Adds only a log line after the PluginService start handling.
   */
  public void IOnStart(Intent intent, int startId)
  {
    super.IOnStart(intent, startId);
    WadlLogger.d("WadlRemoteService", "##@WadlRemoteService:IOnStart() called");
  }

  protected int onConfigRuntime()
  {
    return 1;
  }

  /**
   * RemoteCallbackList allows one broadcast at a time, so calls from the service thread and binder
   * threads are serialized on this string literal. The literal is interned, so any other code
   * locking the same literal shares this lock.
   */
  private void broadcastRemoteCommand(String cmd, Bundle bundle) {
    synchronized ("WadlRemoteService") {
      // Snapshot count of registered callbacks. With 0 callbacks the loop finishes the broadcast
      // on its first pass.
      int i = this.callbacks.beginBroadcast();
      if (QLog.isColorLevel())
        WadlLogger.d( "WadlRemoteService", "sendRemoteCommand:" + i);
      IWadlServiceCallBack localRemoteCallback = null;
      for (int j = 0; ; j++) {
        if (j >= i) {
          this.callbacks.finishBroadcast();
          return;
        }

        try {
          try {
            localRemoteCallback = this.callbacks.getBroadcastItem(j);
            localRemoteCallback.onRemoteCommand(cmd, bundle);
            continue;
          } catch (RemoteException localRemoteException) {
            WadlLogger.e("WadlRemoteService", "E/sendAsyncCommand :" + localRemoteException + ":" + localRemoteCallback);
          }
        } catch (Throwable t) {
          this.callbacks.finishBroadcast();
          throw t;
        }
        // A failed callback is skipped; the others still get the command.
      }
    }
  }

  /**
   * Modifies the caller's bundle. It sets REMOTE_CMD, the key sendAsynRemoteCommandMessage reads,
   * and stores the action name under a second key. The bundle is then posted as message 1, so this
   * returns without waiting for any client.
   */
  public void sendReverseActionCommand(String cmd, Bundle bundle){
    bundle.putString("REMOTE_CMD","WADL.REVERSE_ACTION_CMD");
    bundle.putString("WADL.REVERSE_ACTION_CMD_NAME", cmd);
    Message localMessage = this.handler.obtainMessage();
    localMessage.what = 1;
    localMessage.setData(bundle);
    this.handler.sendMessage(localMessage);
  }

  /**
   * A null task is ignored. A task not marked for notifying the H5 page is only logged, with flags
   * shown as -1 when it has no WadlParams. Otherwise the task's result for errorCode goes to
   * clients under download_result as an action command.
   */
  public void notifyTaskStatusChanged(int errorCode, WadlTask task){
    if (task != null) {
      if (!task.isNotifyH5Page()) {
        WadlParams params = task.getWadlParams();
        int flag = -1;
        if (params!=null){
          flag = params.flags;
        }
         WadlLogger.d( "WadlRemoteService","sendMessageToProxyService(ignored to notify h5 page)" + task.getAppId() + ",flags=" + flag);
      } else {
        Bundle bundle = new Bundle();
        bundle.putParcelable("download_result", task.getWadlResult(errorCode));
        sendReverseActionCommand("Wadl_Reverse_onWadlTaskStatusChanged",bundle);
      }
    }
  }


}
