/*
 * Runs remote-service work on the thread of the given looper. Message code 1 sends an async
 * command, 2 dispatches a command, and 3 is a self-repeating idle check. With no unfinished tasks
 * and an inactive tool, the idle check stops the service; otherwise it sends a heartbeat.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;

public final class WadlServiceHandler
  extends Handler
{
  final WadlRemoteService service;
  
  public WadlServiceHandler(WadlRemoteService service, Looper looper)
  {
    super(looper);
    this.service = service;
  }
  
  @Override
  public void handleMessage(Message message)
  {
    switch (message.what)
    {
    case 1: 
      WadlRemoteService.doSendAsynRemoteCommandMessage(this.service, message.getData());
      break;
    case 2: 
      WadlRemoteService.doDispatchRemoteCommandMessage(this.service, message.getData());
      break;
    case 3: 
      // stop the service when idle, otherwise keep it alive and check again later
      if ((!WadlRemoteService.checkUnfinishedTaskFlag(this.service)) && (!this.service.isToolActive())) {
        WadlRemoteService.doStopDownloadService(this.service);
      } else {
        WadlRemoteService.doSendHeartBeatMessage(this.service);
      }
      // Code 3 is re-posted every 10000 ms whichever branch ran, so the idle check keeps repeating
      // while the looper runs.
      WadlRemoteService.getHandler(this.service).sendEmptyMessageDelayed(3, 10000L);
      break;
    default: 
      break;
    }
    super.handleMessage(message);
  }
}
