/*
 * Receives command bundles from another process and turns each into an action on a
 * WadlMainHandler, reporting the event along the way. handleRemoteActionNotify reads the command
 * name and runs the matching operation: launch, pause, resume, delete, install, sign update,
 * queries, or install, uninstall and app-store callbacks. Query results travel back through
 * WadlRemoteService as reverse commands. reportEvent finds the task from the bundle's appId or
 * package name and sends a record through WadlReportManager, with the operation id chosen from the
 * command and its actionFrom value.
 */
package com.tencent.gamecenter.wadl.ipc;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.common.app.BaseApplicationImpl;
import com.tencent.gamecenter.wadl.app.WadlReportManager;
import com.tencent.gamecenter.wadl.dlcom.WadlMainHandler;
import com.tencent.gamecenter.wadl.dlmgr.WadlTask;
import com.tencent.open.downloadnew.DownloadInfo;
import com.tencent.open.wadl.WLog;
import com.tencent.open.wadl.WadlJsBridgeUtil;
import com.tencent.open.wadl.WadlReportInfo;

import cooperation.wadl.ipc.WadlParams;

import java.util.ArrayList;
import java.util.Observable;

public class WadlRemoteHandler extends Observable {
    /**
     * Holds the in-memory task set that every command acts on; it is created once per handler and
     * exposed through getMainHandler.
     */
    private WadlMainHandler mainHandler;
    private BaseApplicationImpl application;

    public WadlRemoteHandler(BaseApplicationImpl application) {
        this.mainHandler = new WadlMainHandler(application);
        this.application = application;
    }

    public WadlMainHandler getMainHandler() {
        return mainHandler;
    }


    /**
     * A missing or empty command name makes the whole call a no-op, with no action and no report.
     */
    public void handleRemoteActionNotify(Bundle data) {
        String retCmd = data.getString("WADL.REMOTE_NOTIFY_CMD_NAME");
        if (!TextUtils.isEmpty(retCmd)) {
            String appId = data.getString("appId");
            WLog.log("WadlRemoteHandler", 7, "exec action cmd=" + retCmd + ",appId=" + appId);
            // Download is the only command acted on before reportEvent runs, so the new task is
            // already in mainHandler when the report looks it up. Every other command is reported
            // first and acted on afterwards, so a task being deleted can still be found for its
            // report.
            if (retCmd.equals("doDownloadAction")) {
                WadlParams wadlParams = data.getParcelable("download_wadl_params");
                mainHandler.launchTask(wadlParams);
                // Tells the tool process to start monitoring the download.
                WadlRemoteService.getInstance().notifyToolStartMonitor();
            }
            //上报event
            reportEvent(data);
            if (retCmd.equals("doUpdateTaskSign")) {
                WadlParams wadlParams = data.getParcelable("download_wadl_params");
                WadlTask wadlTask = mainHandler.getTask(appId);
                if (wadlTask != null && wadlParams != null) {
                    wadlTask.updateTaskSign(wadlParams.apkSign);
                }
            } else if (retCmd.equals("doInstallAction")) {
                WadlParams wadlParams = data.getParcelable("download_wadl_params");
                mainHandler.installApp(wadlParams);
            } else if (retCmd.equals("doDeleteAction")) {
                mainHandler.deleteTask(appId);
            } else if (retCmd.equals("doPauseAction")) {
                mainHandler.pauseTask(appId);
            } else if (retCmd.equals("doResumeAction")) {
                mainHandler.resumeTask(appId);
            } else if (retCmd.equals("doQueryAction")) {
                Bundle bundle = new Bundle();
                //同步查询taskList
                ArrayList<String> appIds = data.getStringArrayList("appIdLis");
                // The key "appIdLis" is read as it stands; the filtered tasks go back
                // asynchronously as a parcelable list under "query_result", not as a return value.
                ArrayList retList = mainHandler.filterTasks(appIds);
                WLog.info("WadlRemoteHandler", "##@doQueryAction result size:" + retList.size());
                bundle.putParcelableArrayList("query_result", retList);
                WadlRemoteService.getInstance().sendReverseActionCommand("Wadl_Reverse_QnQureyResult", bundle);
            } else if (retCmd.equals("doQueryActionByVia")) {
                String via = data.getString("via");
                Bundle bundle = new Bundle();
                // Uses the same reply shape as doQueryAction but selects tasks by via and sends
                // them under a separate reverse command name.
                ArrayList retList = mainHandler.getTaskList(via);
                WLog.info("WadlRemoteHandler", "##@doQueryActionByVia result size:" + retList.size());
                bundle.putParcelableArrayList("query_result", retList);
                WadlRemoteService.getInstance().sendReverseActionCommand("Wadl_Reverse_QnQureyResultVia", bundle);
            } else if (TextUtils.equals(retCmd, "doInstallAppCompleted")) {
                String packageName = data.getString("packageName");
                mainHandler.onAppInstalled(packageName);
            } else if (TextUtils.equals(retCmd, "doUninstallAppCompleted")) {
                String packageName = data.getString("packageName");
                mainHandler.onAppUninstalled(packageName);
            } else if (TextUtils.equals(retCmd, "doAppYYBReceiver")) {
                int errcode = data.getInt("errcode");
                String packageName = data.getString("packageName");
                WLog.info("WadlRemoteHandler", "receive yyb callback errCode=" + errcode + ",packageName=" + packageName);
                mainHandler.onYybCallback(errcode, packageName);
            } else if (retCmd.equals("doInitWadlTaskManager")) {
                mainHandler.clearTasks();
            } else if (TextUtils.equals(retCmd, "doYYBDownloadUpdate")) {
                DownloadInfo downloadInfo = data.getParcelable("yyb_download_info_params");
                mainHandler.onYybDownloadUpdate(appId, downloadInfo);
            } else {
                WLog.info("WadlRemoteHandler", "handleRemoteActionNotify unknow notifyCmd");
            }
        }
    }

    /**
     * Also called by handleRemoteActionNotify for every non-empty command; apart from the
     * actionFrom write below, it only reports and leaves task state alone.
     */
    public void reportEvent(Bundle data) {
        String cmd = data.getString("WADL.REMOTE_NOTIFY_CMD_NAME");
        String appId = data.getString("appId");
        String pkgName = data.getString("packageName");
        // The default -1 never equals 4 and fails the non-negative check below, so bundles without
        // actionFrom get the non-4 operation ids and leave the task's actionFrom untouched.
        int actionFrom = data.getInt("actionFrom", -1);
        if (TextUtils.isEmpty(appId) && !TextUtils.isEmpty(pkgName)) {
            // For a command that supplies a package name but no appId, the appId is recovered from
            // the package name so the task can still be found.
            appId = WadlJsBridgeUtil.getAppIdByPackageName(pkgName);
        }
        WadlReportInfo wadlReportInfo = WadlReportInfo.obtain();
        wadlReportInfo.packageName = pkgName;
        if (!TextUtils.isEmpty(appId)) {
            WadlTask wadlTask = mainHandler.getTask(appId);
            if (wadlTask != null) {
                WadlParams wadlParams = wadlTask.getWadlParams();
                wadlReportInfo.taskId = wadlTask.taskId;
                wadlReportInfo.wadlParams = wadlParams;
                if (wadlParams != null && !TextUtils.isEmpty(wadlParams.packageName)) {
                    // wadlReportInfo.packageName keeps the bundle value set above; this
                    // replacement changes only the name written to the log line below.
                    pkgName = wadlParams.packageName;
                    if (actionFrom >= 0) {
                        // Writes into the live task's parameters, so the latest non-negative
                        // actionFrom stays on the task for later reports.
                        wadlParams.actionFrom = actionFrom;
                    }
                }
            } else {
                WLog.error("WadlRemoteHandler", "not find wadltask appId=" + appId);
            }
        }

        String operid = "";
        String operType = "";
        if (TextUtils.equals(cmd, "doDownloadAction")) {
            // Download is reported here from the bundle's parameters, which replace the task's,
            // and the first matching rule wins: actionFrom 2 with appSourceType 12 reports
            // "202470" only. operid stays empty, so the final report is skipped and a download
            // yields at most one record.
            WadlParams wadlParams = data.getParcelable("download_wadl_params");
            if (wadlParams != null) {
                int paramsActionFrom = wadlParams.actionFrom;
                wadlReportInfo.wadlParams = wadlParams;
                if (paramsActionFrom == 2) {
                    WadlReportManager.report("202470", "21", wadlReportInfo);
                } else if (paramsActionFrom == 1) {
                    WadlReportManager.report("202471", "21", wadlReportInfo);
                } else if (wadlParams.appSourceType == 2) {
                    WadlReportManager.report("202469", "21", wadlReportInfo);
                } else if (wadlParams.appSourceType == 12) {
                    WadlReportManager.report("202528", "21", wadlReportInfo);
                } else if (wadlParams.appSourceType == 4) {
                    WadlReportManager.report("202486", "23", wadlReportInfo);
                }
            }
        } else if (TextUtils.equals(cmd, "doPauseAction")) {
            // The id depends only on whether actionFrom is 4; resume and install below follow the
            // same pattern.
            operid = actionFrom == 4 ? "202473" : "202472";
            operType = "30";
        } else if (TextUtils.equals(cmd, "doResumeAction")) {
            operid = actionFrom == 4 ? "202474" : "202486";
            operType = "23";
        } else if (TextUtils.equals(cmd, "doInstallAction")) {
            operid = actionFrom == 4 ? "202487" : "202488";
            operType = "22";
        } else if (TextUtils.equals(cmd, "doDeleteAction")) {
            operid = "202476";
            operType = "31";
        } else if (TextUtils.equals(cmd, "doUninstallAppCompleted")) {
            operid = "202482";
            operType = "24";
        } else if (TextUtils.equals(cmd, "doInstallAppCompleted")) {
            operid = "202483";
            operType = "26";
        } else if (TextUtils.equals(cmd, "doAppReplaced")) {
            operid = "202484";
            operType = "25";
        }

        // Commands with no entry above, such as the queries or doUpdateTaskSign, leave operid
        // empty and send nothing.
        if (!TextUtils.isEmpty(operid)) {
            WLog.info("WadlRemoteHandler", "reportEvent operId=" + operid + ",cmd=" + cmd + ",appId=" + appId
                    + ",packageName=" + pkgName);
            WadlReportManager.report(operid, operType, wadlReportInfo);
        }
    }
}
