/*
 * Lifecycle callbacks for one download task, identified by getAppId: detected, pending, started,
 * received, paused, completed, or failed with a code.
 */
package unnamed;

public interface WadlTaskCallback
{
  public abstract String getAppId();
  
  public abstract void onTaskCompleted();
  
  public abstract void onTaskDetected();
  
  public abstract void onTaskFailed(int code);
  
  public abstract void onTaskPaused();
  
  public abstract void onTaskPending();
  
  public abstract void onTaskReceived();
  
  public abstract void onTaskStarted();
}
