/*
 * Drives the Halley downloader for WadlTask downloads through one process-wide instance. init must
 * run first, since it creates the downloader that every other method calls; later init calls do
 * nothing. createTask builds the Halley task for a WadlTask and hooks in that task's listener
 * bridge. startTask picks an action from the Halley task's current status and URL, while
 * cancelTask and deleteTaskByUrl remove tasks together with their files. Progress and status then
 * come back through the bridge, not through this class.
 */
package com.tencent.gamecenter.wadl.dlapt;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.beacon.event.UserAction;
import com.tencent.gamecenter.wadl.dlcom.WadlTaskObservable;
import unnamed.WadlMarkerTwo;
import unnamed.WadlUtils;
import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.hlyyb.HalleyAgent;
import com.tencent.hlyyb.downloader.Downloader;
import com.tencent.hlyyb.downloader.DownloaderTask;
import com.tencent.hlyyb.downloader.DownloaderTaskCategory;
import com.tencent.hlyyb.downloader.DownloaderTaskStatus;
import com.tencent.open.wadl.WLog;

import cooperation.wadl.ipc.WadlParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WadlHalleyAgentAdapter
{
  /**
   * Logs from this class appear under WadlTask's class name.
   */
  protected static final String TAG = WadlTask.class.getName();
  /**
   * Set before any setup, so a repeated init returns at once.
   */
  private boolean initialized = false;
  private Downloader downloader;
  private Map<String, DownloaderTask> taskMap;

  // Lets the holders (AgentAdapterHolder, HalleyAgentAdapterHolder) reach the private constructor.
  public WadlHalleyAgentAdapter(WadlMarkerTwo tag)
  {
    this();
  }

  private WadlHalleyAgentAdapter()
  {
  }

  private String getInitParam()
  {
    return "";
  }

  /**
   * The holder class builds the instance on the first call, so one adapter is shared by every
   * caller.
   */
  public static WadlHalleyAgentAdapter getInstance()
  {
    return SingletonHolder.INSTANCE;
  }

  /**
   * Both length getters require the WadlTask to already hold a Halley task, whose counters they
   * read directly.
   */
  public long getReceivedLength(WadlTask wadlTask)
  {
    return wadlTask.getHelleyTask().getReceivedLength();
  }

  public long getTotalLength(WadlTask wadlTask)
  {
    return wadlTask.getHelleyTask().getTotalLength();
  }

  public void init(Context context)
  {
    if (!this.initialized)
    {
      this.initialized = true;
      if (this.taskMap == null)
      {
        this.taskMap = new HashMap<String, DownloaderTask>();
      }
      HalleyAgent.init(context, "0", getInitParam());
      this.downloader = HalleyAgent.getDownloader();
      configDownloader(context);
    }
  }

  private void configDownloader(Context context)
  {
    // Progress callbacks come at most every 1000 ms, and at most 3 tasks of the Cate_CustomMass1
    // category run at once. Every task made by createTask is put in that category.
    this.downloader.setProgressInterval(1000);
    this.downloader.setTaskNumForCategory(DownloaderTaskCategory.Cate_CustomMass1, 3);
    this.downloader.enableUserAction(true);
    UserAction.initUserAction(context);
  }

  public DownloaderTask createTask(WadlTask wadlTask)
  {
    DownloaderTask downloaderTask = null;
    WadlParams wadlParams = wadlTask.getWadlParams();
    if (wadlParams != null)
    {
      // One file per app and version: appId "123" with versionCode 5 gives wadl_123_5.apk in the
      // apk download dir, so a second download of the same version uses the same file name.
      String fileName = "wadl_" + wadlParams.appId + "_" + wadlParams.versionCode + ".apk";
      String saveDir = WadlUtils.getApkDownloadDir();
      // The WadlTask's listener bridge receives every callback of the new task. Without params the
      // method returns null.
      downloaderTask = this.downloader.createNewTask(0, wadlParams.appId, wadlParams.apkUrl, saveDir, fileName, wadlTask.getWadlTaskListenerBridge());
      downloaderTask.setCategory(DownloaderTaskCategory.Cate_CustomMass1);
      downloaderTask.setAppScene(wadlParams.via);
      // The apk id is set only when a source web URL is present.
      if (!TextUtils.isEmpty(wadlParams.fromWebUrl))
        downloaderTask.setApkId(wadlParams.fromWebUrl);
    }
    return downloaderTask;
  }

  public void startTask(WadlTask wadlTask)
  {
    WLog.info(TAG, "startHelleyTask()");
    DownloaderTask downloaderTask = wadlTask.getHelleyTask();
    // The status is read outside the try, so the WadlTask must already hold a Halley task when
    // this is called.
    DownloaderTaskStatus status = downloaderTask.getStatus();
    try
    {
      WLog.info(TAG, "startHelleyTask, hstatus:" + status);
      WadlParams wadlParams = wadlTask.getWadlParams();
      String wadlUrl = "";
      if (wadlParams != null)
        wadlUrl = wadlParams.apkUrl;
      String halleyUrl = downloaderTask.getUrl();
      // Unless both URLs are present, nothing is started or resumed.
      if ((TextUtils.isEmpty(wadlUrl)) || (TextUtils.isEmpty(halleyUrl)))
      {
        WLog.info(TAG, "startHelleyTask, wurl:" + wadlUrl + ",hurl:" + halleyUrl + "wrong status or parammter");
        return;
      }
      // A changed URL means the old Halley task and its file are deleted, and a fresh task built
      // from the current params is added.
      if (!wadlUrl.equals(halleyUrl))
      {
        WLog.info(TAG, "##@startHelleyTask: url is changed, appId:" + wadlTask.getAppId() + "," + wadlUrl + " -vs- " + halleyUrl);
        this.downloader.deleteTask(downloaderTask, true);
        wadlTask.resetHelleyTask(null);
        wadlTask.setHalleyTask();
        this.downloader.addNewTask(wadlTask.getHelleyTask());
        return;
      }
      // Failed or paused tasks keep their data and simply resume.
      if ((status == DownloaderTaskStatus.FAILED) || (status == DownloaderTaskStatus.PAUSED))
      {
        downloaderTask.resume();
        WLog.info(TAG, "resume halley task");
        return;
      }
      // A pending task is added to the downloader only if no Halley task has the same URL;
      // otherwise it is resumed.
      if (status == DownloaderTaskStatus.PENDING)
      {
        boolean exists = isHalleyTaskAlreadyExist(wadlUrl);
        WLog.info(TAG, "isHalleyTaskAlreadyExist:" + exists);
        if (!exists)
        {
          this.downloader.addNewTask(wadlTask.getHelleyTask());
          return;
        }
        wadlTask.getHelleyTask().resume();
        return;
      }
      // Any status other than the four handled here falls through with no action.
      if (status == DownloaderTaskStatus.COMPLETE)
      {
        // A finished task is reported as done, then downloaded again from scratch.
        WLog.info(TAG, "task was completed, status:" + status);
        // Status 12 goes on a copy, which is reported. The task itself is reset to 0 below.
        WadlTask deletedTask = wadlTask.clone();
        deletedTask.setTaskStatus(12);
        WadlTaskObservable.getInstance().notifyTaskResult(deletedTask.getWadlResult(1007));
        // Progress is cleared before the old task and its file are deleted by URL and a new Halley
        // task is queued.
        wadlTask.downloadFileSize = 0L;
        wadlTask.setTaskStatus(0);
        deleteTaskByUrl(wadlUrl, true);
        wadlTask.resetHelleyTask(null);
        wadlTask.setHalleyTask();
        this.downloader.addNewTask(wadlTask.getHelleyTask());
        return;
      }
    }
    catch (Exception e)
    {
      WLog.info(TAG, "startHelleyTask,exception happend:", e);
      // On any exception, the current Halley task is resumed as a fallback.
      downloaderTask.resume();
    }
  }

  public void cancelTask(WadlTask wadlTask)
  {
    // Nothing happens if the WadlTask has no Halley task; otherwise the task and its file are
    // deleted.
    DownloaderTask downloaderTask = wadlTask.getHelleyTask();
    if (downloaderTask != null)
      this.downloader.deleteTask(downloaderTask, true);
  }

  // True if a task outside the Cate_CustomMass1 category is currently running.
  public boolean hasActiveTasks()
  {
    // A null list counts as no active task.
    List<DownloaderTask> incompleteTasks = this.downloader.getIncompleteTasks();
    if (incompleteTasks != null)
    {
      Iterator<DownloaderTask> iterator = incompleteTasks.iterator();
      DownloaderTask downloaderTask;
      do
      {
        if (!iterator.hasNext())
          return false;
        downloaderTask = iterator.next();
      }
      while ((downloaderTask.getCategory() == DownloaderTaskCategory.Cate_CustomMass1) || (!downloaderTask.isRunning()));
      return true;
    }
    return false;
  }

  private boolean isHalleyTaskAlreadyExist(String url)
  {
    // Matches by exact URL; an empty URL or a null list gives false.
    List<DownloaderTask> allTasks = this.downloader.getAllTasks();
    if ((!TextUtils.isEmpty(url)) && (allTasks != null))
    {
      Iterator<DownloaderTask> iterator = allTasks.iterator();
      while (iterator.hasNext())
      {
        if (iterator.next().getUrl().equals(url))
        {
          WLog.info(TAG, "##@isHalleyTaskAlreadyExist:YES");
          return true;
        }
      }
    }
    return false;
  }

  public void deleteTaskByUrl(String url, boolean deleteFile)
  {
    // Only the first task with the URL is deleted; an empty URL or a null list deletes nothing.
    List<DownloaderTask> allTasks = this.downloader.getAllTasks();
    if ((!TextUtils.isEmpty(url)) && (allTasks != null))
    {
      Iterator<DownloaderTask> iterator = allTasks.iterator();
      while (iterator.hasNext())
      {
        DownloaderTask downloaderTask = iterator.next();
        if (downloaderTask.getUrl().equals(url))
        {
          WLog.info(TAG, "##@delete unactive halley task, Id:" + downloaderTask.getId());
          this.downloader.deleteTask(downloaderTask, deleteFile);
          return;
        }
      }
    }
  }

  private static class SingletonHolder
  {
    public static final WadlHalleyAgentAdapter INSTANCE = new WadlHalleyAgentAdapter();
  }
}
