/*
 * Callback contract for task lifecycle events; implementers also supply an app id through
 * getAppId.
 */
package com.tencent.gamecenter.wadl.dlcom;

public interface WadlTaskListenerInterface {
	public void onTaskStarted();
	public void onTaskPaused();
	public void onTaskCompleted();
	/**
	 * Failure carries an integer error code.
	 */
	public void onTaskFailed(int errCode);
	public void onTaskReceived();
	public void onTaskDetected();
	public void onTaskPending();
	String getAppId();
}
