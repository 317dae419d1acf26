/*
 * Keeps one shared list of game download tasks, loads them through a WadlTaskPrs instance at
 * startup and reports task and package changes outward. init attaches three listeners to the
 * shared WadlTaskObservable, loads stored tasks and marks the ones that were running as
 * interrupted. It then restarts those only under Wi-Fi and drops tasks whose install state makes
 * them stale. Install and uninstall events are first offered to every task. If no task claims the
 * package, an app id is looked up in the static package map or through the JS bridge, and a
 * one-off task carries the status to the remote service. Queries return results built with code
 * 4000, only for tasks flagged to notify the H5 page.
 */
package com.tencent.gamecenter.wadl.dlmgr;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.gamecenter.wadl.dlapt.WadlHalleyAgentAdapter;
import com.tencent.gamecenter.wadl.dlcom.WadlMainHandler;
import com.tencent.gamecenter.wadl.dlcom.WadlTaskObservable;
import com.tencent.gamecenter.wadl.ipc.WadlRemoteService;
import com.tencent.open.business.base.AppUtil;
import com.tencent.open.wadl.WLog;
import com.tencent.open.wadl.WadlJsBridgeUtil;

import cooperation.wadl.ipc.WadlParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.TaskMgrHolder;
import unnamed.TaskPackageListener;
import unnamed.TaskPriorityComparator;
import unnamed.WadlUtils;

public class WadlTaskMgr {

    private static final String TAG = "WadlTaskMgr";

    /**
     * Static, so the setup block in init runs once per process even if init is called again on the
     * single instance.
     */
    private static boolean initialized;
    private WadlTaskObservable taskObservable;
    private Context context;
    /**
     * A CopyOnWriteArrayList iterates over a snapshot, so the loops below can remove tasks
     * mid-iteration without a ConcurrentModificationException. The removed task is still visited
     * by the running iterator.
     */
    private CopyOnWriteArrayList tasks = new CopyOnWriteArrayList();
    /**
     * Filled by removeInvalidTasks with the package name and app id of each task it drops. This
     * lets later install or uninstall events for that package still find an app id. Access in this
     * class is guarded by a lock on the string literal "WadlTaskMgr".
     */
    public static HashMap appIdByPackageName = new HashMap();
    private WadlPackageMgr packageMgr;
    private WadlNotificationMgr notificationMgr;
    private WadlTaskPrs taskPersister;

    /**
     * The argument is ignored; this only gives TaskMgrHolder a way to build the single
     * instance.
     */
    public WadlTaskMgr(TaskPriorityComparator marker) {
        this();
    }

    public List getTasks()
    {
        // Returns the live list itself, so changes made by a caller act on the manager's own
        // tasks.
        return tasks;
    }
    
    private WadlTaskMgr(){
        
    }
    
    public static WadlTaskMgr getInstance()
    {
        // getInstance does not call init. Methods that use context, taskPersister or
        // notificationMgr need init(context) to have run first.
        return TaskMgrHolder.taskMgr;
    }
    
    public WadlTask createWadlTask(WadlParams params) {
        WadlTask task = null;
        WLog.info(TAG, "createWadlTask params=" + params);
        // updateTaskId runs before addTask, so the contains check in addTask sees the task with
        // its id already set.
        task = new WadlTask(params);
        task.updateTaskId();
        addTask(task);
        return task;
    }
    
    public void deleteWadlTask(String appid)
    {
        boolean result = false;
        // A null or empty app id does nothing and is not logged.
        if(!TextUtils.isEmpty(appid))
        {
            WadlTask wTask = null;
            for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
                wTask = (WadlTask) iterator.next();
                // Only the first task with this app id is removed and has its download deleted;
                // any later duplicates stay in the list.
                if (wTask.getAppId().equals(appid)) {
                    tasks.remove(wTask);
                    wTask.deleteDownload();
                    result = true;
                    break;
                }
            }
            WLog.info(TAG, "deleteWadlTask appId=" + appid + ",result=" + result);
        }
    }
    
    public void loadTasksFromDb() {
        // The loaded list replaces the current one wholesale, so tasks added before this call are
        // dropped.
        List taskList = taskPersister.loadTasks();
        WLog.info(TAG, "load wadl task from db size=" + taskList.size());
        for (Iterator iterator = taskList.iterator(); iterator.hasNext();) {
            WadlTask task = (WadlTask) iterator.next();
            int taskStatus = task.getTaskStatus();
            // tasks that were still running when the process stopped are marked as interrupted
            if (taskStatus == 4 || taskStatus == 1 || taskStatus == 3 || taskStatus == 2 || taskStatus == 13) {
                // These tasks are set to status 5 with the interrupted flag, which
                // restartUnfinishedTasks later reads to decide whether to restart them.
                task.setTaskStatus(5);
                task.setInterruptedFlag(true);
            }
            WLog.info(TAG, "load wadl task:" + task.toString());
        }

        try {
            tasks = new CopyOnWriteArrayList(taskList);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    public void removeInvalidTasks() {
        // Runs in two passes: first it gathers the app ids of invalid tasks, then it removes each
        // one. Tasks with null params are never counted as invalid here.
        List invalidAppIds = new ArrayList();
        WadlTask taskinList = null;
        WadlParams wParams = null;
        WLog.info(TAG, "##@removeInvalidTask taskList size=" + tasks.size());
        Iterator iterator = tasks.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            taskinList = (WadlTask) iterator.next();
            wParams = taskinList.getWadlParams();
            if (!isTaskValid(taskinList) && wParams != null) {
                WLog.info(TAG, "##@removeInvalidTask,appid:" + taskinList.getAppId() + ",appname:" + wParams.appName + ",status:" + taskinList.getTaskStatus());
                invalidAppIds.add(taskinList.getAppId());
                synchronized ("WadlTaskMgr") {
                    appIdByPackageName.put(wParams.packageName, taskinList.getAppId());
                }
            }
        } while (true);

        Iterator iterator1 = invalidAppIds.iterator();
        String delAppid = null;
        while (iterator1.hasNext()) {
            delAppid = (String) iterator1.next();
            Iterator iterator2 = tasks.iterator();
            while (iterator2.hasNext()) {
                WadlTask wadlTask = (WadlTask) iterator2.next();
                if (wadlTask.getAppId().equals(delAppid)) {
                    try {
                        // The Halley task, the downloaded file, the list entry and the stored row
                        // are removed in that order. If a step throws, the later steps are skipped
                        // and the task may stay in the list and in storage.
                        wadlTask.removeHalleyTask();
                        WadlUtils.deleteFile(wadlTask.getDownloadFilePath());
                        tasks.remove(wadlTask);
                        taskPersister.deleteTask(delAppid);
                        break;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // Only the first task with the given app id is handled for each collected id.
                    break;
                }
            }
        }
    }    
    
    public static boolean isAppInstalled(Context context, String packageName) {
        WLog.info(TAG, "##@checkAppInstalled:" + packageName);
        boolean found = false;
        // An empty package name, or one the PackageManager reports as not found, gives false.
        if (!TextUtils.isEmpty(packageName)) {
            PackageInfo packageInfo = null;
            try {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException ex) {
                
            }            
            if (packageInfo != null) {
                found = true;
            }
        }
        return found;
    }    

    public static int getAppVersionCode(Context context, String packageName) {
        int versionCode = 0;
        try {
            // Any failure, including a package that is not installed, yields 0. isTaskValid treats
            // 0 as "no version known".
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception exception) {

        }
        return versionCode;
    }
    
    public WadlTaskMgr init(Context context) {
        // The listeners are attached before the tasks are loaded and restarted. removeInvalidTasks
        // runs on every call, not just the first.
        if (!initialized) {
            WLog.info(TAG, "##@WadlTaskMgr initing...");
            initialized = true;
            this.context = context;
            taskObservable = WadlTaskObservable.getInstance();
            taskPersister = new WadlTaskPrs(context);
            taskObservable.addObserver(taskPersister);
            packageMgr = new WadlPackageMgr(context);
            taskObservable.addObserver(packageMgr);
            notificationMgr = new WadlNotificationMgr(context);
            taskObservable.addObserver(notificationMgr);
            WadlHalleyAgentAdapter.getInstance().init(context);
            loadTasksFromDb();
            restartUnfinishedTasks();
        }
        removeInvalidTasks();
        return this;
    }    

    private void restartUnfinishedTasks() {
        // Checked once for the whole pass, so every interrupted task gets the same decision.
        boolean wifiExist = WadlMainHandler.isUnderWifiConnection();
        WLog.info(TAG, "##@restartUnfinishedTask,wifi:" + wifiExist);
        WadlTask task = null;
        Iterator iterator = tasks.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            task = (WadlTask) iterator.next();
            WLog.info(TAG, "##@WADL.TASK:" + task.getWadlParams() + ",appid:" + task.getAppId() + ",status:" + task.getTaskStatus() + ",isInterruptedFlag:" + task.isInterruptedFlag());
            if (task.isInterruptedFlag()) {
                // The flag is cleared in both branches, so the task is not handled again as
                // interrupted on a later pass.
                task.setInterruptedFlag(false);
                if (wifiExist) {
                    task.startDownload();
                } else {
                    task.setTaskStatus(5);
                    task.isPausedByWifiDisconnected = true;
                    // Without Wi-Fi the task is paused and the notification manager is updated
                    // directly with result code 1006, not through the observable.
                    notificationMgr.update(taskObservable, task.getWadlResult(1006));
                }
            }
        } while (true);
    }    

    private void addTask(WadlTask task) {
        // Adds only if contains, and so the task's equals, finds no match, which keeps duplicates
        // out of the list.
        if (!tasks.contains(task)) {
            tasks.add(task);
        }
    }

    public void onAppInstalled(String packageName) {
        WLog.info(TAG, "appInstalled:" + packageName);
        TaskPackageListener wadlTask = null;
        boolean isSendMessage = false;
        Iterator it = tasks.iterator();
        while (it.hasNext()) {
            wadlTask = (TaskPackageListener) it.next();
            // Every task gets the callback with no early exit, so all tasks that claim the package
            // are notified, not only the first.
            if (wadlTask.onPackageInstalled(packageName)) {
                isSendMessage = true;
            }
        }

        if (!isSendMessage) {
            WLog.info(TAG, "appInstalled,no matching packageName task:" + packageName);
            // Fallback order: first the map filled by removeInvalidTasks, then the JS bridge
            // lookup. If both give nothing, the event is only logged.
            String appId = getBackedAppId(packageName);
            if (TextUtils.isEmpty(appId)) {
                try {
                    appId = WadlJsBridgeUtil.getAppIdByPackageName(packageName);
                    WLog.info(TAG, "appInstalled,getAppid >>:appId:" + appId + ",packageName:" + packageName);
                } catch (Exception ex) {
                    WLog.error(TAG, "appInstalled,appId:" + appId + ",packageName:" + packageName, ex);
                }
                if (TextUtils.isEmpty(appId)) {
                    WLog.info(TAG, "appInstalled,cannot get back appid from tm process, packageName:" + packageName);
                    return;
                }
            }
            // A throwaway task carries app id and package name with status 9.
            // sendStatusToProxyService forwards it with code 2002 only if this task is flagged to
            // notify the H5 page.
            WadlTask task = new WadlTask(new WadlParams(appId, packageName));
            task.taskStatus = 9;
            sendStatusToProxyService(2002, task);
        }
    }

    public void onAppUninstalled(String packageName) {
        WLog.info(TAG, "appUninstalled:" + packageName);
        TaskPackageListener wadlTask = null;
        boolean isSendMessage = false;
        Iterator it = tasks.iterator();
        while (it.hasNext()) {
            wadlTask = (TaskPackageListener) it.next();
            // Same claim-then-fallback flow as onAppInstalled. Here the throwaway task gets status
            // 12 and code 3001.
            if (wadlTask.onPackageUninstalled(packageName)) {
                isSendMessage = true;
            }
        }

        if (!isSendMessage) {
            WLog.info(TAG, "appUninstalled,no matching packageName task:" + packageName);
            String appId = getBackedAppId(packageName);
            if (TextUtils.isEmpty(appId)) {
                try {
                    appId = WadlJsBridgeUtil.getAppIdByPackageName(packageName);
                    WLog.info(TAG, "appUninstalled,getAppid >>:appId:" + appId + ",packageName:" + packageName);
                } catch (Exception ex) {
                    WLog.error(TAG, "appUninstalled,appId:" + appId + ",packageName:" + packageName, ex);
                }
                if (TextUtils.isEmpty(appId)) {
                    WLog.info(TAG, "appUninstalled,cannot get back appid from tm process, packageName:" + packageName);
                    return;
                }
            }
            WadlTask task = new WadlTask(new WadlParams(appId, packageName));
            task.taskStatus = 12;
            sendStatusToProxyService(3001, task);
        }
    }
    
    private String getBackedAppId(String packageName) {
        // Returns null when the package is absent from the map and "" only if the lookup throws.
        // Callers test with TextUtils.isEmpty, which covers both.
        String result = "";        
        try {
            synchronized ("WadlTaskMgr") {
                result = (String) appIdByPackageName.get(packageName);
            }
        } catch (Exception exception) {
            WLog.info(TAG, "getBackedAppIdByPageName:", exception);
        }        
        return result;
    }    

    public ArrayList getResultsByQuery(String query) {
        WadlTask task = null;
        ArrayList resultList = new ArrayList();
        if (!TextUtils.isEmpty(query)) {
            // The literal ALL_TASK_QUERY_IDENTITY selects every task that notifies the H5 page.
            // Any other value must match via. A null or empty query yields an empty list.
            if (query.equals("ALL_TASK_QUERY_IDENTITY")) {
                for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
                    task = (WadlTask) iterator.next();
                    if (task.isNotifyH5Page()) {
                        resultList.add(task.getWadlResult(4000));
                    }
                }

            } else {
                for (Iterator iterator = tasks.iterator(); iterator.hasNext();) {
                    task = (WadlTask) iterator.next();
                    WadlParams params = task.getWadlParams();
                    // TextUtils.equals also matches a null via against a null query, but the
                    // isEmpty check above already rules out a null query.
                    if (params != null && TextUtils.equals(params.via, query) && task.isNotifyH5Page()) {
                        resultList.add(task.getWadlResult(4000));
                    }
                }

            }
        }
        return resultList;
    }

    public ArrayList getResultsForAppIds(ArrayList appid) {
        ArrayList resultList = new ArrayList();
        // For each requested id, only the first matching task that notifies the H5 page is taken.
        // An id listed twice yields two entries for the same task.
        for (Iterator iterator = appid.iterator(); iterator.hasNext();) {
            String id = (String) iterator.next();
            Iterator iterator1 = tasks.iterator();
            WadlTask obj;
            do {
                if (!iterator1.hasNext()) {
                    break;
                }
                obj = (WadlTask) iterator1.next();
                if (obj.getAppId().equals(id) && obj.isNotifyH5Page()) {
                    resultList.add(obj);
                    break;
                }
            } while (true);
        }
        
        if (resultList.size() > 0)
        {
            // The tasks are sorted by TaskPriorityComparator before being turned into results, so
            // the output order follows the comparator and not the order of the input ids.
            Collections.sort(resultList, new TaskPriorityComparator(this));
        }
        ArrayList list = new ArrayList();
        WadlTask task = null;
        for (Iterator iterator = resultList.iterator(); iterator.hasNext();) {
            task = (WadlTask) iterator.next();
            list.add(task.getWadlResult(4000));
        }

        return list;
    }
    
    public WadlTask getTaskByAppId(String appId) {
        WadlTask wadltask = null;
        Iterator iterator = tasks.iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            wadltask = (WadlTask) iterator.next();
            if (TextUtils.equals(wadltask.getAppId(), appId)) {
                break;
            }
            // Resetting to null on each miss means a loop that ends without a match returns null
            // and not the last task seen.
            wadltask = null;
        } while (true);

        return wadltask;
    }    
    
    private boolean isTaskValid(WadlTask task) {
        boolean result = true;
        String appid = task.getAppId();
        String filepath = task.getDownloadFilePath();
        int status = task.getTaskStatus();
        WadlParams params = task.getWadlParams();
        String packageName = "";
        if (params != null) {
            packageName = params.packageName;
        }
        boolean checkInstall = false;
        int installedAppVC = 0;
        int downloadedFileVC = 0;
        // Status 9, the value onAppInstalled assigns, is invalid when the package is no longer
        // installed. Any status other than 9 or 6 is always valid.
        if (status == 9) {
            checkInstall = isAppInstalled(context, packageName);
            if (!checkInstall) {
                result = false;
            }
        } else if (status == 6) {
            checkInstall = isAppInstalled(context, packageName);
            if (checkInstall) {
                installedAppVC = getAppVersionCode(context, packageName);
                if (installedAppVC > 0) {
                    downloadedFileVC = AppUtil.getApkVersionCode(filepath);
                    // Example: installed version 120 with an APK of version 120 or lower is
                    // invalid; an APK of version 121 stays valid. A 0 from either lookup means the
                    // version is unknown, and the task is kept.
                    if (downloadedFileVC > 0 && downloadedFileVC <= installedAppVC) {
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    public static void sendStatusToProxyService(int status, WadlTask task) {
        if (task != null) {
            // A null task does nothing. A task not flagged for the H5 page is only logged, with
            // flags shown as -1 when it has no params.
            if (!task.isNotifyH5Page()) {
                WadlParams params = task.getWadlParams();
                int flags = -1;
                if (params != null) {
                    flags = params.flags;
                }
                WLog.info(TAG, (new StringBuilder()).append("sendMessageToProxyService(ignored to notify h5 page)")
                        .append(task.getAppId()).append(",flags=").append(flags).toString());
            } else {
                WadlRemoteService remoteservice = WadlRemoteService.getInstance();
                remoteservice.notifyTaskStatusChanged(status, task);
            }
        }
    }    
}
