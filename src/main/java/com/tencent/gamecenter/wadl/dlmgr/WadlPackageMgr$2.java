/*
 * Runs one APK install attempt as a Runnable. It checks the file's signature against the app id
 * and channel, then tries a primary installer and a fallback installer. It finally updates the
 * task and dispatches one of two messages, each with its own stat report. All inputs are captured
 * at construction and only read in run.
 */
package com.tencent.gamecenter.wadl.dlmgr;

import unnamed.ReportData;
import unnamed.StatReporter;
import unnamed.WadlLogger;
import unnamed.WadlPackageMgr;
import unnamed.WadlTaskManager;

public class WadlPackageMgr$2 implements Runnable
{
    final WadlPackageMgr this$0;
    final String apkFile;
    final String appId;
    final String channel;
    final ReportData reportData;
    final WadlTask task;

    public WadlPackageMgr$2(WadlPackageMgr packageMgr, String apkFilePath, String taskAppId, String taskChannel, WadlTask wadlTask, ReportData data)
    {
        this.this$0 = packageMgr;
        this.apkFile = apkFilePath;
        this.appId = taskAppId;
        this.channel = taskChannel;
        this.task = wadlTask;
        this.reportData = data;
    }

    @Override
    public void run()
    {
        int installed = 0;
        // The file's channel is only logged here; the signature check gets the task's channel.
        String fileChannel = WadlPackageMgr.getFileChannel(this.apkFile);
        int checkSignResult = WadlPackageMgr.checkFileSign(this.appId, this.apkFile, this.channel);
        String logMessage = new StringBuilder().append("installApp appId=").append(this.appId).append(",apkFile=").append(this.apkFile).append(",fileChannel=").append(fileChannel).append(",checkSignResult=").append(checkSignResult).toString();
        WadlLogger.logWithLevel("WadlPackageMgr", 9, logMessage);
        // Sign results 0 and 50004 both let installation go ahead. Any other value removes the
        // task by app id and skips both installers, so installed stays 0.
        if ((checkSignResult != 0) && (checkSignResult != 50004))
        {
            WadlTaskManager.getInstance().removeTask(this.appId);
            WadlLogger.log("WadlPackageMgr", new StringBuilder().append("checkFileSign fail delete wadltask and remove apkPath=").append(this.apkFile).append(",").append("checkSignResult=").append(checkSignResult).toString());
        }
        else
        {
            boolean success = WadlPackageMgr.installApk(this.this$0, this.task.taskId, this.task.getWadlParams(), this.apkFile);
            if (!success)
                success = WadlPackageMgr.installApkFallback(this.this$0, this.task.taskId, this.task.getWadlParams(), this.apkFile);
            if (success)
                installed = 1;
        }
        // This branch covers both a rejected signature and both installers failing.
        if (installed == 0)
        {
            this.task.setTaskStatus(14);
            this.task.setErrCode(100);
            WadlTaskManager.dispatchMessage(2000, this.task);
            // The report carries the sign result even when the check passed, for example 0 when
            // only the install failed.
            this.reportData.resultCode = checkSignResult;
            StatReporter.report("203645", "33", this.reportData);
        }
        else
        {
            // Reached only when one of the two installers returned true.
            WadlTaskManager.dispatchMessage(2001, this.task);
            StatReporter.report("203646", "34", this.reportData);
        }
    }
}
