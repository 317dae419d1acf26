/*
 * Mirrors download tasks into a database through WadlTaskPrsHelper, driven by event notifications.
 * update() accepts events 1001 to 1008 and chooses by task status: 12 deletes the row, 3 inserts
 * it once, 4 writes progress only on large steps, and any other status overwrites the row.
 * toContentValues() builds the column set for both inserts and updates, and findTask() and
 * loadTasks() read rows back as WadlTask objects.
 */
package com.tencent.gamecenter.wadl.dlmgr;

import android.content.ContentValues;
import android.content.Context;

import com.tencent.open.wadl.WLog;
import com.tencent.qphone.base.util.QLog;

import cooperation.wadl.ipc.WadlParams;
import cooperation.wadl.ipc.WadlResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * gamecenter SDK 任务持久化管理器
 */
public class WadlTaskPrs implements Observer {
    /**
     * Progress baseline per appId, read by update(). An app with no entry counts as 0.
     */
    private Map<String, Integer> lastProgress = new HashMap<String, Integer>();

    private WadlTaskPrsHelper dbHelper;

    private Context context;

    /**
     * Opens the readable and writable handles once and hands them to the helper, so construction
     * does database work on the calling thread.
     */
    public WadlTaskPrs(Context context) {
        this.dbHelper = new WadlTaskPrsHelper(context);
        this.dbHelper.setReadableDb(this.dbHelper.getReadableDatabase());
        this.dbHelper.setWritableDb(this.dbHelper.getWritableDatabase());
        this.context = context;
    }

    /**
     * Inclusive range: events 1001 and 1008 both count.
     */
    private boolean isTaskResultCode(int resultCode) {
        return (resultCode >= 1001 && resultCode <= 1008);
    }

    @Override
    public void update(Observable observable, Object data) {
        WadlResult wadlResult = (WadlResult) data;
        if (wadlResult == null || wadlResult.wadlParams == null) {
            WLog.e("WadlTaskPrs", "update WadlResult to db error wadlResult is null");
            return;
        }
        if (isTaskResultCode(wadlResult.event)) {
            WadlParams wadlParams = wadlResult.wadlParams;
            int taskStatus = wadlResult.taskStatus;
            String appId = wadlParams.appId;
            // Status 12 deletes by appId, whichever event in range carried it.
            if (taskStatus == 12) {
                deleteTask(wadlParams.appId);
            } else if (taskStatus == 3) {
                // Inserts only when no row exists for the appId, so repeated status 3 events never
                // add a second row and an existing row stays unchanged.
                WadlTask task = findTask(appId);
                if (task == null) {
                    addTask(wadlResult);
                }
            } else if (taskStatus == 4) {
                // 进度变化达到5或者进度值为0或100时才写入数据库
                int curProgress = wadlResult.progress;
                Integer lastProgressInteger = lastProgress.get(appId);
                int lastProgressPercent = lastProgressInteger != null ? lastProgressInteger.intValue() : 0;
                int progressDelta = curProgress - lastProgressPercent;
                // Example with a baseline of 40: progress 43 skips the write, 45 or 35 writes
                // (delta 5), and 0 or 100 always write.
                if (Math.abs(progressDelta) < 5 && curProgress != 0 && curProgress != 100) {
                    //不更新数据库
                } else {
                    updateTask(wadlResult);
                }
            } else {
                // Every other status overwrites the whole row with the event's current values.
                updateTask(wadlResult);
            }
        }
    }

    /**
     * 插入一条任务数据
     */
    public void addTask(WadlResult wadlResult) {
        WLog.i("WadlTaskPrs", "addWadlTask to db: " + wadlResult);
        // Null params skip the insert silently. Only a positive insert result is logged as
        // success; failure is only logged.
        if (wadlResult.wadlParams != null) {
            ContentValues values = toContentValues(wadlResult);
            if (values != null) {
                long result = dbHelper.insertTask(values);
                if (result > 0) {
                    WLog.i("WadlTaskPrs", "insert task to db result=" + result);
                } else {
                    WLog.e("WadlTaskPrs", "insert task to db error result=" + result);
                }
            } else {
                WLog.e("WadlTaskPrs", "addWadlTask error task error");
            }
        }
    }

    /**
     * Returns null only when the result or its params are null. The columns combine request fields
     * from params with download state from the result.
     */
    private ContentValues toContentValues(WadlResult wadlResult) {
        ContentValues wadlTaskCv = null;
        if (wadlResult != null && wadlResult.wadlParams != null) {
            WadlParams params = wadlResult.wadlParams;
            wadlTaskCv = new ContentValues();
            wadlTaskCv.put("appId", params.appId);
            wadlTaskCv.put("apkUrl", params.apkUrl);
            wadlTaskCv.put("via", params.via);
            wadlTaskCv.put("appName", params.appName);
            wadlTaskCv.put("iconUrl", params.iconUrl);
            wadlTaskCv.put("packageName", params.packageName);
            wadlTaskCv.put("versionCode", params.versionCode);
            wadlTaskCv.put("totalSize", wadlResult.fileSize);
            wadlTaskCv.put("downloadSize", wadlResult.downloadFileSize);
            wadlTaskCv.put("status", wadlResult.taskStatus);
            wadlTaskCv.put("savePath", wadlResult.downloadFilePath);
            wadlTaskCv.put("fromWebUrl", params.fromWebUrl);
            wadlTaskCv.put("adtag", params.adtag);
            wadlTaskCv.put("apkSign", params.apkSign);
            wadlTaskCv.put("taskId", wadlResult.taskId);
            wadlTaskCv.put("createTime", wadlResult.createTime);
            wadlTaskCv.put("apkChannel", params.apkChannel);
            wadlTaskCv.put("flags", params.flags);
            wadlTaskCv.put("actionFrom", params.actionFrom);
            wadlTaskCv.put("extraData", params.extraData);
        }
        return wadlTaskCv;
    }

    /**
     * 删除一个任务数据
     */
    public void deleteTask(String appId) {
        WLog.i("WadlTaskPrs", "deleteWadlTask appId= " + appId);
        WLog.i("WadlTaskPrs", "delete task from db result=" + dbHelper.deleteTask(appId));
    }

    /**
     * 更新一个任务数据
     */
    public void updateTask(WadlResult wadlResult) {
        WLog.i("WadlTaskPrs", "updateWadlTask to db: " + wadlResult);
        ContentValues values = toContentValues(wadlResult);
        if (values != null) {
            // Reading wadlParams here needs no extra check, because toContentValues returns
            // non-null only when params are present.
            String appId = wadlResult.wadlParams.appId;
            WLog.i("WadlTaskPrs", "update task from db result=" + dbHelper.updateTask(appId, values));
        } else {
            WLog.e("WadlTaskPrs", "updateWadlTask error");
        }

    }

    public WadlTask findTask(String appId) {
        // size() is called directly, so the helper must return an empty list, not null, when
        // nothing matches. Only the first match is returned.
        List<WadlTask> result = dbHelper.queryByAppId(appId);
        if (result.size() == 0) {
            WLog.i("WadlTaskPrs", "not find task appId:" + appId);
            return null;
        }

        return result.get(0);
    }

    private List<WadlTask> getAllTasks() {
        // The colour-level check gates only this log line; the query always runs.
        if (QLog.isColorLevel()) {
            WLog.i("WadlTaskPrs", "##@getAllWadlTasks()!");
        }
        List<WadlTask> list = dbHelper.queryAll();
        return list;
    }

    /**
     * 载入所有的任务记录
     */
    public List<WadlTask> loadTasks() {
        // Returns the helper's list as it is and only logs its size.
        List<WadlTask> taskList = getAllTasks();
        WLog.i("WadlTaskPrs", "load wadl tasks size=" + taskList.size());
        return taskList;
    }
}
