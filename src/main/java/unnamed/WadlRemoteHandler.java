/*
 * Turns command bundles arriving from another process into operations on the download task
 * manager, and sends query results back through the remote service. handleRemoteNotify reads the
 * command name and logs it. For a download command it first calls launchTask and goes on only if a
 * task was started. It then passes the bundle to WadlUtils.handleRemoteCommand and runs the branch
 * for that command. launchTask reuses, creates or skips a task. handleInstall dispatches install
 * event 3000 through the result notifier. hasActiveDownload scans every task for in-progress
 * status codes.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;
import com.tencent.qphone.base.util.QLog;
import com.tencent.open.wadl.WadlReportInfo;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;

import java.util.ArrayList;
import java.util.Observable;

public class WadlRemoteHandler
  extends Observable
{
  /**
   * Manager fetched once in the constructor; the delete, query, install-state and cleanup branches
   * use this field, while several lookups call getInstance() again.
   */
  private WadlTaskManager taskManager;
  
  public WadlRemoteHandler()
  {
    this.taskManager = WadlTaskManager.getInstance();
  }
  
  public void handleRemoteNotify(Bundle bundle)
  {
    String cmd = bundle.getString("WADL.REMOTE_NOTIFY_CMD_NAME");
    // A bundle with a null or empty command name is dropped before logging and before the generic
    // command handling below.
    if (TextUtils.isEmpty(cmd)) {
      return;
    }
    String appId = bundle.getString("appId");
    WadlLogger.log("WadlRemoteHandler", 7, "exec action cmd=" + cmd + ",appId=" + appId);
    if (cmd.equals("doDownloadAction"))
    {
      // launchTask returns null when no download was started, for example when the file is already
      // on disk. The tool monitor is then not notified, and the generic handling and branches
      // below are skipped.
      if (launchTask(bundle.getParcelable("download_wadl_params")) == null) {
        return;
      }
      WadlRemoteService.getInstance().notifyToolStartMonitor();
    }
    // Reached by every named command, including a download that was launched, before the
    // command-specific branch runs.
    WadlUtils.handleRemoteCommand(bundle);
    if (cmd.equals("doUpdateTaskSign"))
    {
      WadlParams params = bundle.getParcelable("download_wadl_params");
      // If either the task or the parameters are missing, the sign update does nothing.
      WadlTask task = WadlTaskManager.getInstance().getTaskByAppId(appId);
      if ((task != null) && (params != null)) {
        task.updateTaskSign(params.apkSign);
      }
    }
    else if (cmd.equals("doInstallAction"))
    {
      handleInstall(bundle.getParcelable("download_wadl_params"));
    }
    else if (cmd.equals("doDeleteAction"))
    {
      this.taskManager.deleteTask(appId);
    }
    else if (cmd.equals("doPauseAction"))
    {
      WadlTask task = WadlTaskManager.getInstance().getTaskByAppId(appId);
      if (task != null)
      {
        task.pauseDownload();
        // Clears the flag after an explicit pause, so this pause is not recorded as caused by
        // Wi-Fi disconnection.
        task.isPausedByWifiDisconnected = false;
      }
    }
    else if (cmd.equals("doResumeAction"))
    {
      WadlTask task = WadlTaskManager.getInstance().getTaskByAppId(appId);
      if (task != null)
      {
        task.resumeDownload();
        // Records the connection type at the moment of resuming, as launchTask does when it starts
        // a download.
        task.isStartedUnderWifi = WadlUtils.isUnderWifiConnection();
      }
    }
    else if (cmd.equals("doQueryAction"))
    {
      Bundle result = new Bundle();
      // The key "appIdLis" must match the key the sender uses, character for character.
      ArrayList<String> appIdList = bundle.getStringArrayList("appIdLis");
      ArrayList tasks = this.taskManager.getSortedResultsForAppIds(appIdList);
      WadlLogger.info("WadlRemoteHandler", "##@doQueryAction result size:" + tasks.size());
      result.putParcelableArrayList("query_result", tasks);
      // Each query kind replies under its own reverse command name, with the task list always
      // stored under "query_result".
      WadlRemoteService.getInstance().sendReverseActionCommand("Wadl_Reverse_QnQureyResult", result);
    }
    else if (cmd.equals("doQueryActionByVia"))
    {
      String via = bundle.getString("via");
      Bundle result = new Bundle();
      ArrayList tasks = this.taskManager.getTaskResults(via);
      WadlLogger.info("WadlRemoteHandler", "##@doQueryActionByVia result size:" + tasks.size());
      result.putParcelableArrayList("query_result", tasks);
      WadlRemoteService.getInstance().sendReverseActionCommand("Wadl_Reverse_QnQureyResultVia", result);
    }
    else if (cmd.equals("doQueryAllTask"))
    {
      Bundle result = new Bundle();
      ArrayList tasks = this.taskManager.getH5TaskResults();
      WadlLogger.info("WadlRemoteHandler", "##@doQueryAllTask result size:" + tasks.size());
      result.putParcelableArrayList("query_result", tasks);
      WadlRemoteService.getInstance().sendReverseActionCommand("Wadl_Reverse_QnQureyAllTask", result);
    }
    else if (TextUtils.equals(cmd, "doInstallAppCompleted"))
    {
      String packageName = bundle.getString("packageName");
      this.taskManager.onAppInstalled(packageName);
    }
    else if (TextUtils.equals(cmd, "doUninstallAppCompleted"))
    {
      String packageName = bundle.getString("packageName");
      this.taskManager.onAppUninstalled(packageName);
    }
    else if (cmd.equals("doInitWadlTaskManager"))
    {
      this.taskManager.removeInvalidTasks();
    }
    else
    {
      WadlLogger.info("WadlRemoteHandler", "handleRemoteActionNotify unknow notifyCmd");
    }
  }
  
  /**
   * Looks up an app task by appId or a resource task in the queue by resource id, then either
   * returns null without downloading or starts a download and returns the task.
   */
  public WadlTask launchTask(WadlParams params)
  {
    WadlLogger.info("WadlRemoteHandler", "doLaunchTask wadlParams:" + params.toString());
    WadlTask task;
    if (!params.isResource) {
      task = WadlTaskManager.getInstance().getTaskByAppId(params.appId);
    } else {
      task = WadlTaskManager.getInstance().getQueuedTask(params.getResId());
    }
    if (QLog.isColorLevel()) {
      WadlLogger.info("WadlRemoteHandler", "doLaunchTask.task:" + task);
    }
    // A task with status 6 and a saved file path counts here as downloaded before; a resource in
    // that state is never fetched again.
    if ((task != null) && (task.taskStatus == 6) && (!TextUtils.isEmpty(task.downloadFilePath)))
    {
      if (params.isResource)
      {
        WadlLogger.info("WadlRemoteHandler", "wadltask res has been downloaded before, task=" + task.toString());
        return null;
      }
      // When no redownload is needed, event 1008 is raised, install is dispatched, a report is
      // sent, and null is returned.
      boolean needRedownload = WadlUtils.needsRedownload(params, task);
      WadlLogger.info("WadlRemoteHandler", "wadltask has been downloaded before, bRedownload=" + needRedownload + ", task=" + task.toString());
      if (!needRedownload)
      {
        // already downloaded: go straight to install
        task.notifyEventOberver(1008);
        handleInstall(params);
        WadlReportInfo reportInfo = WadlReportInfo.obtain();
        reportInfo.fillFromParams(params);
        com.tencent.gamecenter.wadl.app.WadlReportManager.report("205581", "21", reportInfo);
        return null;
      }
    }
    // A new task is built from the params; an existing task instead has the new params merged into
    // its stored ones.
    if (task == null)
    {
      WadlLogger.info("WadlRemoteHandler", "create new wadl task");
      task = this.taskManager.createWadlTask(params);
    }
    else
    {
      WadlParams existingParams = task.getWadlParams();
      if (existingParams != null) {
        existingParams.update(params);
      }
      WadlLogger.info("WadlRemoteHandler", "wadltask has been already existed, wadltask detailed:" + task.toString());
    }
    // Runs on both the new-task and existing-task paths before the space check.
    this.taskManager.updateTaskParams(params);
    // The space check applies only to app downloads and uses the APK size with factor 1.0. When
    // space is short, the manager is told, but the download below still starts.
    if ((!params.isResource) && (!WadlUtils.isSdCardEnough(params.apkFileSize, 1.0F))) {
      this.taskManager.handleInsufficientSpace(params);
    }
    WadlLogger.log("WadlRemoteHandler", 8, "start download wadlParams:" + params.toString());
    WadlLogger.info("WadlRemoteHandler", "doLaunchTask:" + task.toString());
    task.isStartedUnderWifi = WadlUtils.isUnderWifiConnection();
    // Reaching this point always yields a non-null, started task.
    task.startDownload();
    return task;
  }
  
  public void handleInstall(WadlParams params)
  {
    WadlResult result = new WadlResult(params);
    // The incoming params get status 1 after the result object has been built from them.
    params.setStatus(1);
    WadlTask task = this.taskManager.getTaskByAppId(params.appId);
    WadlParams taskParams;
    if (task != null) {
      taskParams = task.getWadlParams();
    } else {
      taskParams = null;
    }
    // Only flags and installExtra are copied onto the stored task's params; a missing task leaves
    // just the dispatched result.
    if (taskParams != null)
    {
      taskParams.flags = params.flags;
      taskParams.installExtra = params.installExtra;
    }
    result.event = 3000;
    WadlResultNotifier.getInstance().dispatchResult(result);
    WadlLogger.info("WadlRemoteHandler", "doInstallAction wadlParams=" + params);
  }
  
  public boolean hasActiveDownload()
  {
    boolean active = false;
    for (WadlTask task : this.taskManager.getTasks())
    {
      int status = task.taskStatus;
      // Status 2, 3, 4 or 13 on any task makes the result true; the loop always visits every task.
      if ((status == 2) || (status == 13) || (status == 2) || (status == 3) || (status == 4)) {
        active = true;
      }
    }
    return active;
  }
}
