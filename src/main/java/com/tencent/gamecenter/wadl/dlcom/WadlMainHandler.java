/*
 * Routes download commands for game apps, keyed by appId, to the WadlTaskMgr singleton that the
 * constructor initializes with a Context, and reports outcomes through the shared
 * WadlTaskObservable. launchTask reuses an existing task for the appId or creates one, then
 * records whether wifi is up and starts the download. pauseAllTasks and resumeAllTasks form a pair
 * around wifi loss: the first pauses eligible active tasks and flags them, and the second resumes
 * only the flagged tasks. Install, uninstall and store-app callbacks are either forwarded to the
 * manager or turned into WadlResult events for observers.
 */
package com.tencent.gamecenter.wadl.dlcom;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.gamecenter.wadl.dlmgr.WadlTaskMgr;
import com.tencent.mobileqq.msf.sdk.AppNetConnInfo;
import com.tencent.open.downloadnew.DownloadInfo;
import com.tencent.open.wadl.WLog;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WadlMainHandler
{
  private BaseApplicationImpl app = BaseApplicationImpl.getApplication();
  private WadlTaskMgr taskMgr;
  
  /**
   * Initializes the WadlTaskMgr singleton with the given Context and keeps it; every other
   * instance method delegates to this manager, so it is set before any of them run.
   */
  public WadlMainHandler(Context paramContext)
  {
    this.taskMgr = WadlTaskMgr.getInstance().init(paramContext);
    WLog.info("WadlMainHandler", "##@WadlMainHandler()");
  }
  
  public WadlTask getTask(String paramString)
  {
    return this.taskMgr.getTaskByAppId(paramString);
  }
  
  public WadlTask launchTask(WadlParams wadlParams)
  {
    WLog.info("WadlMainHandler", "doLaunchTask wadlParams:" + wadlParams.toString());
    // An appId that already has a task reuses it instead of creating a duplicate, so repeated
    // launches for the same appId drive one download.
    WadlTask wadlTask = getTask(wadlParams.appId);
    if (wadlTask == null)
    {
      WLog.info("WadlMainHandler", "create new wadl task");
      wadlTask = taskMgr.createWadlTask(wadlParams);
    }
    else
    {
      // apkUrl is kept when the new params carry an empty or null one, while the fields below are
      // overwritten unconditionally, even with null values.
      if (!TextUtils.isEmpty(wadlParams.apkUrl))
        wadlTask.getWadlParams().apkUrl = wadlParams.apkUrl;
      wadlTask.getWadlParams().packageName = wadlParams.packageName;
      wadlTask.getWadlParams().appSourceType = wadlParams.appSourceType;
      wadlTask.getWadlParams().extraData = wadlParams.extraData;
      wadlTask.getWadlParams().jingmoType = wadlParams.jingmoType;
      wadlTask.getWadlParams().versionCode = wadlParams.versionCode;
      wadlTask.getWadlParams().apkChannel = wadlParams.apkChannel;
      wadlTask.getWadlParams().apkSign = wadlParams.apkSign;
      wadlTask.getWadlParams().flags = wadlParams.flags;
      WLog.info("WadlMainHandler", "wadltask has been already existed, wadltask detailed:" + wadlTask.toString());
    }
    WLog.log("WadlMainHandler", 8, "start download wadlParams:" + wadlParams.toString());
    WLog.info("WadlMainHandler", "##@doLaunchTask:" + wadlTask.toString());
    // Recorded at launch so pauseAllTasks can later pause this task when wifi drops, even if the
    // task does not require wifi.
    wadlTask.isStartedUnderWifi = isUnderWifiConnection();
    wadlTask.getWadlParams().jingmoType = wadlParams.jingmoType;
    wadlTask.startDownload();
    return wadlTask;
  }
  
  public void pauseTask(String paramString)
  {
    WadlTask localWadlTask = getTask(paramString);
    if (localWadlTask != null)
    {
      localWadlTask.pauseDownload();
      // A manual pause clears isPausedByWifiDisconnected, so resumeAllTasks will not restart this task.
      localWadlTask.isPausedByWifiDisconnected = false;
    }
  }
  
  public void pauseAllTasks()
  {
    List localList = taskMgr.getTasks();
    WLog.info("WadlMainHandler", "pause all running task for wifi disconnection");
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext())
    {
      WadlTask localWadlTask = (WadlTask)localIterator.next();
      int i = localWadlTask.getTaskStatus();
      // Statuses 2, 3 and 4 count as active. Only tasks that started on wifi or require wifi are
      // paused, and they are marked isPausedByWifiDisconnected so resumeAllTasks resumes them later.
      if (((i == 2) || (i == 3) || (i == 4)) && ((localWadlTask.isStartedUnderWifi) || (localWadlTask.isRequireWifi())))
      {
        localWadlTask.pauseDownload();
        localWadlTask.isPausedByWifiDisconnected = true;
      }
    }
  }
  
  public void resumeAllTasks()
  {
    WLog.info("WadlMainHandler", "resume all task for wifi connection");
    List localList = taskMgr.getTasks();
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext())
    {
      WadlTask localWadlTask = (WadlTask)localIterator.next();
      if (localWadlTask.isPausedByWifiDisconnected)
      {
        localWadlTask.resumeDownload();
        localWadlTask.isPausedByWifiDisconnected = false;
      }
    }
  }
  
  public void resumeTask(String paramString)
  {
    WadlTask localWadlTask = getTask(paramString);
    if (localWadlTask != null)
    {
      localWadlTask.resumeDownload();
      // The wifi state is read again after resuming, so the next pauseAllTasks judges this task by
      // the network at resume time rather than at launch.
      localWadlTask.isStartedUnderWifi = isUnderWifiConnection();
    }
  }
  
  public static boolean isUnderWifiConnection()
  {
    // Starts as true, so if the connectivity check throws, the method reports wifi and tasks are
    // treated as started under wifi.
    boolean bool = true;
    try
    {
      bool = AppNetConnInfo.isWifiConn();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
    WLog.info("WadlMainHandler", "##@isUnderWifiConnection():" + bool);
    return bool;
  }
  
  public void onAppInstalled(String packageName)
  {
    taskMgr.onAppInstalled(packageName);
  }
  
  public void onAppUninstalled(String packageName)
  {
    taskMgr.onAppUninstalled(packageName);
  }
  
  public void clearTasks()
  {
    taskMgr.removeInvalidTasks();
  }
  
  public void deleteTask(String paramString)
  {
    WLog.info("WadlMainHandler", "doDeleteAction:" + paramString);
    taskMgr.deleteWadlTask(paramString);
  }
  
  /**
   * Sends event 14 with status 6.
   */
  public void notifyTaskEvent(String appId, String path, String packageName, String via)
  {
    Bundle localBundle = new Bundle();
    localBundle.putInt("WADL_TASK_EVENT", 14);
    localBundle.putString("path", path);
    localBundle.putString("appId", appId);
    localBundle.putString("via", via);
    localBundle.putString("packageName", packageName);
    localBundle.putInt("status", 6);
    // Observers of the shared singleton receive this Bundle, while other methods send a
    // WadlResult, so observers see either type of argument from the same observable.
    WadlTaskObservable.getInstance().notifyTaskChanged(localBundle);
  }
  
  public ArrayList getTaskList(String paramString)
  {
    return taskMgr.getResultsByQuery(paramString);
  }
  
  public ArrayList filterTasks(ArrayList paramArrayList)
  {
    return taskMgr.getResultsForAppIds(paramArrayList);
  }
  
  /**
   * Appends to the caller's list without clearing it, so entries already in paramList stay ahead
   * of the tasks.
   */
  public void addAllTasks(List paramList)
  {
    paramList.addAll(taskMgr.getTasks());
  }
  
  public int getTaskStatus(String paramString)
  {
    WadlTask localWadlTask = taskMgr.getTaskByAppId(paramString);
    if (localWadlTask != null)
      return localWadlTask.getTaskStatus();
    // An unknown appId yields status 0.
    return 0;
  }
  
  public boolean hasUnfinishedTasks()
  {
    List localList = taskMgr.getTasks();
    boolean bool = false;
    // Scans every task without stopping early; any task with status 2, 3, 4 or 13 makes the result
    // true, and an empty task list gives false.
    Iterator localIterator = localList.iterator();
    while (localIterator.hasNext())
    {
      WadlTask localWadlTask = (WadlTask)localIterator.next();
      int i = localWadlTask.getTaskStatus();
      if ((i == 2) || (i == 13) || (i == 2) || (i == 3) || (i == 4))
        bool = true;
    }
    return bool;
  }
  
  /**
   * Sends event 3000 for the params to the observers, which install the finished download.
   */
  public void installApp(WadlParams wadlParams)
  {
    // The result is built from the params alone, without looking up a task in the manager.
    WadlResult localWadlResult = new WadlResult(wadlParams);
    localWadlResult.event = 3000;
    WadlTaskObservable.getInstance().notifyTaskResult(localWadlResult);
  }
  
  /**
   * The store app's install answer: event 3002 with its error code, for each task of that package.
   */
  public void onYybCallback(int errCode, String packageName)
  {
    Iterator localIterator = taskMgr.getTasks().iterator();
    while (localIterator.hasNext())
    {
      WadlTask localWadlTask = (WadlTask)localIterator.next();
      WadlParams localWadlParams = localWadlTask.getWadlParams();
      // Tasks without params are skipped. TextUtils.equals treats two nulls as equal, so a null
      // packageName matches tasks whose packageName is null, and several matching tasks each get
      // their own event.
      if ((localWadlParams != null) && (TextUtils.equals(localWadlParams.packageName, packageName)))
      {
        WadlResult localWadlResult = localWadlTask.getWadlResult(3002);
        localWadlResult.errCode = errCode;
        WadlTaskObservable.getInstance().notifyTaskResult(localWadlResult);
      }
    }
  }
  
  /**
   * Progress of a download the store app runs for this appId; an unknown appId is ignored.
   */
  public void onYybDownloadUpdate(String appId, DownloadInfo downloadInfo)
  {
    WadlTask localWadlTask = getTask(appId);
    if (localWadlTask != null)
      localWadlTask.onYYBDownloadUpdate(downloadInfo);
  }
}
