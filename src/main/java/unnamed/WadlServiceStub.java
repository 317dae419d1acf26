/*
 * Binder service implementation that hands client calls to a WadlRemoteService. sendRemoteCommand
 * tags the caller's bundle with the command name and posts it as a message to the service's
 * handler. registerCallback and unregisterCallback add client callbacks to, and remove them from,
 * the service's callback list.
 */
package unnamed;

import android.os.Bundle;
import android.os.Message;

import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;

import cooperation.wadl.ipc.IWadlService;
import cooperation.wadl.ipc.IWadlServiceCallBack;

public class WadlServiceStub
		extends IWadlService.Stub
{
	final WadlRemoteService service;

	public WadlServiceStub(WadlRemoteService service)
	{
		this.service = service;
	}

	public void sendRemoteCommand(String cmdName, Bundle msgBundle)
	{
		// Setting this class's loader lets the handler read Parcelable values from a bundle that
		// arrived across the binder.
		msgBundle.setClassLoader(getClass().getClassLoader());
		msgBundle.putString("WADL.REMOTE_NOTIFY_CMD_NAME", cmdName);
		Message msg = WadlRemoteService.getHandler(service).obtainMessage();
		// what 2 routes to remoteHandler. Any WADL.REMOTE_NOTIFY_CMD_NAME already in the caller's bundle is
		// overwritten.
		msg.what = 2;
		msg.setData(msgBundle);
		WadlRemoteService.getHandler(service).sendMessage(msg);
	}

	public void registerCallback(IWadlServiceCallBack cb)
	{
		WadlRemoteService.getCallbackList(service).register(cb);
	}

	public void unregisterCallback(IWadlServiceCallBack cb)
	{
		WadlRemoteService.getCallbackList(service).unregister(cb);
	}
}
