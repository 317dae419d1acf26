/*
 * Broadcasts task changes from the download handler to every registered java.util.Observable
 * observer through one shared instance held by TaskObservableHolder. Each notify method calls
 * setChanged first, since notifyObservers does nothing unless the changed flag is set.
 */
package com.tencent.gamecenter.wadl.dlcom;

import android.os.Bundle;

import cooperation.wadl.ipc.WadlResult;

import java.util.Observable;

import unnamed.WadlMarkerOne;
import unnamed.TaskObservableHolder;

public class WadlTaskObservable extends Observable
{
  // Lets the singleton holder reach the private constructor.
  public WadlTaskObservable(WadlMarkerOne tag)
  {
    this();
  }
  
  private WadlTaskObservable()
  {
  }
  
  public static WadlTaskObservable getInstance()
  {
    return TaskObservableHolder.taskObservable;
  }
  
  public void notifyTaskChanged(Bundle paramBundle)
  {
    setChanged();
    notifyObservers(paramBundle);
  }

  /**
   * Same as notifyTaskChanged, for a task's WadlResult.
   */
  public void notifyTaskResult(WadlResult result)
  {
    setChanged();
    notifyObservers(result);
  }
}
