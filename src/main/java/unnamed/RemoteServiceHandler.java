/*
 * Runs on the given looper and sends each message, by its what code, to a static WadlRemoteService
 * operation along with the message's data bundle. Code 3 also schedules itself again, which makes
 * the check repeat.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;

public final class RemoteServiceHandler extends Handler
{
  final WadlRemoteService service;

  public RemoteServiceHandler(WadlRemoteService service, Looper looper)
  {
    super(looper);
    this.service  = service;
  }

  public void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    case 1:
      WadlRemoteService.doSendAsynRemoteCommandMessage(this.service, msg.getData());
      break;
    case 2:
      WadlRemoteService.doDispatchRemoteCommandMessage(this.service, msg.getData());
      break;
    case 3:
    	// Stops the download service only when the unfinished-task flag is clear and no tool is
    	// active. Otherwise it sends a heartbeat and keeps the service running.
    	if ((!WadlRemoteService.checkUnfinishedTaskFlag(this.service)) &&
    			(!this.service.isToolActive()))
    	{
    		WadlRemoteService.doStopDownloadService(this.service);
    	}else{
    		WadlRemoteService.doSendHeartBeatMessage(this.service);
    	}
    	// re-check every 10 seconds
    	WadlRemoteService.getHandler(this.service).sendEmptyMessageDelayed(3, 10000L);
    }
    super.handleMessage(msg);
  }	

}
