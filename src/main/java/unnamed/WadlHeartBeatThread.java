/*
 * Background thread that, while the remote service reports it is running, sleeps ten seconds and
 * then logs and sends a heartbeat through the service.
 */
package unnamed;

import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;
import com.tencent.open.wadl.WadlJsBridgeUtil;

public class WadlHeartBeatThread extends Thread
{
	final WadlRemoteService service;

	private WadlHeartBeatThread(WadlRemoteService service)
	{
		this.service = service;
	}

	// the second argument is not used
	public WadlHeartBeatThread(WadlRemoteService service, WadlServiceStub stub)
	{
		this(service);
	}

	@Override
	public void run()
	{
		try {
			// The flag is checked only before each sleep, so one heartbeat can still follow a
			// stop.
			while (WadlRemoteService.isRunning(service))
			{
				Thread.sleep(10000);
				WadlJsBridgeUtil.logInfo(WadlRemoteService.getTag(), "HeartBeatThread:Send Message to Client");
				WadlRemoteService.sendHeartBeat(service);
			}

		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
}
