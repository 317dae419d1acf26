/*
 * Declares a three-step task contract whose methods take no arguments and return nothing.
 */
package com.tencent.gamecenter.wadl.dlcom;

public interface WadlTaskInterface {

	public void prepareTask();
	
	public void runTask();
	
	public void finishTask();
	
}
