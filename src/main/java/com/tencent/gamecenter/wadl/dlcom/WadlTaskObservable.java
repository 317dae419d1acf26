package com.tencent.gamecenter.wadl.dlcom;

import android.os.Bundle;

import java.util.Observable;

import unnamed.ObservableConstructorTag;
import unnamed.TaskObservableHolder;

public class WadlTaskObservable extends Observable
{
  // Lets the singleton holder reach the private constructor.
  public WadlTaskObservable(ObservableConstructorTag tag)
  {
    this();
  }
  
  private WadlTaskObservable()
  {
  }
  
  public static WadlTaskObservable getInstance()
  {
    return TaskObservableHolder.observable;
  }
  
  /**
   * setChanged must come first, or Observable.notifyObservers does nothing. Observers receive the
   * Bundle as the argument.
   */
  public void notifyTaskChanged(Bundle paramBundle)
  {
    setChanged();
    notifyObservers(paramBundle);
  }
}
