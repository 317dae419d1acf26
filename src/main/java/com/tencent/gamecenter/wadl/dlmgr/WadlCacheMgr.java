/*
 * Observes download notifications carried as Bundles and, for a task event reporting the delete
 * status, logs the task's appId; no other state changes.
 */
package com.tencent.gamecenter.wadl.dlmgr;

import android.content.Context;
import android.os.Bundle;

import com.tencent.open.wadl.WLog;

import java.util.Observable;
import java.util.Observer;

public class WadlCacheMgr implements Observer{
	
	String logTag = "WadlCacheMgr";
	private Context context;
	
	public WadlCacheMgr(Context context){
		this.context = context;
	}
	
	// only event id 13 is handled here
	private boolean isTaskEvent(int wadlDownloadTaskEvent ){
		if(wadlDownloadTaskEvent == 13){
			return true;
		}
		return false;
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// The notification data must be a Bundle, or this cast throws ClassCastException.
		Bundle b = (Bundle)data;
		if(isTaskEvent(b.getInt("WADL_TASK_EVENT"))){
			// Bundle.getInt yields 0 for a missing key, so events without a status are ignored.
			int status  = b.getInt("status");
			// status 9 marks a deleted task
			if(status == 9){
				String appId = b.getString("appId");
				WLog.d(logTag, "##@delete task:" +appId);

			}
		}
	}
	

}
